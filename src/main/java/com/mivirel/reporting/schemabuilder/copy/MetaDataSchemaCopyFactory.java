/*
 * Picks a schema copy implementation from the Spring-injected beans by matching each bean's
 * reported impl type. It returns the first match in list order and falls back to the injected JDBC
 * service when none match.
 */
package com.mivirel.reporting.schemabuilder.copy;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MetaDataSchemaCopyFactory {

	
	@Autowired
	private JDBCMetaDataSchemaCopyService jDBCMetaDataSchemaCopyService;
	@Autowired
	private List<IMetaDataSchemaCopy> metaDataSchemaCopyImpls;
	public IMetaDataSchemaCopy getMetaDataSchemaCopyImplementation(MetaDataSchemaCopyImplType copyImplType) {
		return metaDataSchemaCopyImpls.stream()
			.filter(impl -> impl.getCopyImplType().equals(copyImplType))
			.findFirst()
			.orElse(jDBCMetaDataSchemaCopyService);//Default is JDBC
	}
	
}
