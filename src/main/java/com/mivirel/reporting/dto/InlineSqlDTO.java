/*
 * Carries a SQL query, the target it should be imported into, its parameters and an optional
 * client query model between the client and the import services. Jackson binds it through the
 * no-argument constructor and setters and ignores unknown properties. The five-argument
 * constructor lets code build one directly.
 */
package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.metadata.query.model.Parameter;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A SQL query to import as a table of a physical model or dataset, with its named parameters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InlineSqlDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long dataSourceId;
	private Long physicalModelId;
	private String schemaName;

	@NoHtmlScriptAllowed
	private String objectName;

	@NoHtmlScriptAllowed
	private String objectDescription;

	private String sqlQueryString;
	/**
	 * params starts as an empty HashMap, so a query without parameters still yields a non-null map
	 * unless setParams replaces it with null.
	 */
	private Map<String, Parameter> params = new HashMap<>();
	private ClientQueryModel clientQueryModel;

	public InlineSqlDTO() {
	}

	/**
	 * The argument order is schema, object name, description, SQL, then physical model id.
	 * dataSourceId and clientQueryModel stay null and params stays the empty map, so a caller that
	 * needs them must set them afterwards.
	 */
	public InlineSqlDTO(String schemaName, String objectName, String objectDescription, String sqlQueryString,
			Long physicalModelId) {
		this.schemaName = schemaName;
		this.objectName = objectName;
		this.objectDescription = objectDescription;
		this.sqlQueryString = sqlQueryString;
		this.physicalModelId = physicalModelId;
	}

	public Long getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(Long dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public Long getPhysicalModelId() {
		return physicalModelId;
	}

	public void setPhysicalModelId(Long physicalModelId) {
		this.physicalModelId = physicalModelId;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectDescription() {
		return objectDescription;
	}

	public void setObjectDescription(String objectDescription) {
		this.objectDescription = objectDescription;
	}

	public String getSqlQueryString() {
		return sqlQueryString;
	}

	public void setSqlQueryString(String sqlQueryString) {
		this.sqlQueryString = sqlQueryString;
	}

	public Map<String, Parameter> getParams() {
		return params;
	}

	public void setParams(Map<String, Parameter> params) {
		this.params = params;
	}

	public ClientQueryModel getClientQueryModel() {
		return clientQueryModel;
	}

	public void setClientQueryModel(ClientQueryModel clientQueryModel) {
		this.clientQueryModel = clientQueryModel;
	}
}
