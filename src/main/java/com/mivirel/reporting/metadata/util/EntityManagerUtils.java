package com.mivirel.reporting.metadata.util;

import com.mivirel.reporting.security.SecurityUtils;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.eclipse.persistence.config.PersistenceUnitProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Supplies the settings for an entity manager factory made outside Spring (for example
 * Persistence.createEntityManagerFactory("punit", ...)), so that it runs on the application's
 * metadata data source and platform.
 */
@Component
public class EntityManagerUtils {

	@Autowired
	private DataSource dataSource;

	@Value("${spring.jpa.database-platform}")
	private String jpaDatabasePlatform;

	/**
	 * The metadata data source, its EclipseLink platform, the statically woven classes and the
	 * default tenant; the caller sets the tenant of its own entity manager.
	 */
	public Map<String, Object> getJPADataSourceProps() {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put(PersistenceUnitProperties.NON_JTA_DATASOURCE, dataSource);
		props.put(PersistenceUnitProperties.TARGET_DATABASE, jpaDatabasePlatform);
		props.put(PersistenceUnitProperties.WEAVING, "static");
		props.put(PersistenceUnitProperties.MULTITENANT_PROPERTY_DEFAULT, SecurityUtils.DEFAULT_TENANT_ID);
		return props;
	}
}
