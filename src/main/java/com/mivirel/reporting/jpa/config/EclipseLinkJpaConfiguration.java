/*
 * Replaces Spring Boot's default JPA setup with EclipseLink. The bean method builds a tenant-aware
 * entity manager factory under the name entityManagerFactory. It combines a vendor adapter built
 * from the platform and show-sql settings with a property map that getVendorProperties derives
 * from the injected values. Repositories under com.mivirel.reporting are created through the
 * multitenant repository factory bean, and JPA auditing is switched on. Because
 * getVendorProperties reads injected fields, it is meant to be called from the bean method after
 * injection, not from the constructor.
 */
package com.mivirel.reporting.jpa.config;

import com.mivirel.reporting.multitenant.MultiTenantJpaRepositoryFactoryBean;
import com.mivirel.reporting.multitenant.TenantAwareLocalContainerEntityManagerFactoryBean;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.security.config.OrbitHttpSecurity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;
import javax.validation.Validator;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.orm.jpa.JpaBaseConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.boot.autoconfigure.transaction.TransactionManagerCustomizers;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.AbstractJpaVendorAdapter;
import org.springframework.orm.jpa.vendor.EclipseLinkJpaDialect;
import org.springframework.orm.jpa.vendor.EclipseLinkJpaVendorAdapter;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.jta.JtaTransactionManager;

/**
 * JpaConfigure - will configure JPA with the EclipseLink vendor adapter
 * 
 */

@Configuration
@EnableTransactionManagement
@EnableJpaAuditing
@EnableJpaRepositories(basePackages = "com.mivirel.reporting", repositoryFactoryBeanClass = MultiTenantJpaRepositoryFactoryBean.class)
/**
 * Configuration class for EclipseLink 
 */
public class EclipseLinkJpaConfiguration  extends JpaBaseConfiguration{

    /**
     * Also chooses the batch-writing mode in getVendorProperties.
     */
    @Value("${spring.jpa.database-platform}")
    private String jpaDatabasePlatform;

    @Value("${spring.jpa.show-sql}")
    private boolean jpaShowSQL;

	/**
	 * Joined with eclipseLinkJPALogFileName to form the EclipseLink log file path.
	 */
	@Value("${logging.file.path}")
    private String logFilePath;

    /**
     * Defaults to false, which maps to the EclipseLink ddl-generation value "none".
     */
    @Value("${spring.jpa.generate-ddl:false}")
    private boolean generateDdl;

    /**
     * Defaults to true and is passed on as the string "true" or "false".
     */
    @Value("${orbit.jdbc.sequence-connection-pool:true}")
    private boolean sequenceConnectionPool;
    
    @Value("${logging.eclipselink.jpa.file.name}")
	private String eclipseLinkJPALogFileName;
    
    /**
     * Handed to JPA as its validation factory, so entity validation uses this validator.
     */
    @Autowired
    private Validator validator;
    
	@Autowired
	private OrbitHttpSecurity orbitHttpSecurity;

    private static final String CONNECTION_POOL_SEQUENCE = "eclipselink.jdbc.sequence-connection-pool";

    protected EclipseLinkJpaConfiguration(DataSource dataSource, JpaProperties properties,
                                          ObjectProvider<JtaTransactionManager> jtaTransactionManager,
                                          ObjectProvider<TransactionManagerCustomizers> transactionManagerCustomizers) {
        super(dataSource, properties, jtaTransactionManager);
    }
    

    /**
     * Tenant aware LocalContainerEntityManagerFactoryBean that should be used
     * for creating JPA objects.
     */
	// Named apart from JpaBaseConfiguration.entityManagerFactory(EntityManagerFactoryBuilder):
	// as an overload of it, Spring picked the inherited method and the tenant-aware factory was
	// never built.
	@Bean(name = "entityManagerFactory")
	public LocalContainerEntityManagerFactoryBean tenantAwareEntityManagerFactory() {
		// Built directly instead of through Boot's builder, so only the adapter, packages,
		// properties, data source and dialect set below apply.
		LocalContainerEntityManagerFactoryBean emf = new TenantAwareLocalContainerEntityManagerFactoryBean();
		emf.setJpaVendorAdapter(createJpaVendorAdapter());
		emf.setPackagesToScan("com.mivirel.reporting");
		// The property map is computed once, at the moment the factory bean is created.
		emf.setJpaPropertyMap(getVendorProperties());
		// This is the DataSource that was passed to the constructor and held by
		// JpaBaseConfiguration.
		emf.setDataSource(getDataSource());
		emf.setJpaDialect(new EclipseLinkJpaDialect());
		return emf;
	}

	/**
	 * Create an EclipseLink vendor adapter configured according to this
	 * configuration's settings.
	 * 
	 * @return the vendor adapter
	 */
	protected AbstractJpaVendorAdapter createJpaVendorAdapter() {
		EclipseLinkJpaVendorAdapter jpaVendorAdapter = new EclipseLinkJpaVendorAdapter();
		jpaVendorAdapter.setDatabasePlatform(this.jpaDatabasePlatform);
		jpaVendorAdapter.setShowSql(this.jpaShowSQL);
		return jpaVendorAdapter;
	}

	/**
	 * Returns the EclipseLink specific JPA properties
	 * 
	 * @return the EclipseLink JPA properties
	 */
	protected Map<String, Object> getVendorProperties() {
		Map<String, Object> jpaProperties = new HashMap<String, Object>();
		// For example, generateDdl true gives "create-or-extend-tables", so tables are created or
		// given missing columns.
		jpaProperties.put("eclipselink.ddl-generation", this.generateDdl ? "create-or-extend-tables" : "none");
		jpaProperties.put("eclipselink.logging.parameters", "true");
		jpaProperties.put("eclipselink.logging.level", "INFO");
		jpaProperties.put("eclipselink.tenant-id", SecurityUtils.DEFAULT_TENANT_ID);
    	
		// With static weaving, entity classes are expected to be woven already at build time
		// rather than when they are loaded.
		jpaProperties.put("eclipselink.weaving", "static");
		jpaProperties.put("eclipselink.weaving.internal", "false");
		// The persistence unit is deployed when the factory is created, not on first use.
		jpaProperties.put("eclipselink.deploy-on-startup", "true");
		
        // This is a case-sensitive substring test on the configured platform class name. Any other
        // platform gets generic JDBC batching.
        if (jpaDatabasePlatform.contains("OraclePlatform")){
            jpaProperties.put("eclipselink.jdbc.batch-writing", "Oracle-JDBC");
        }else{
            jpaProperties.put("eclipselink.jdbc.batch-writing", "jdbc");
        }

        // Up to 1000 statements are grouped in each batch.
        jpaProperties.put("eclipselink.jdbc.batch-writing.size", "1000");
		jpaProperties.put("eclipselink.jdbc.allow-native-sql-queries", "true");
		jpaProperties.put("eclipselink.logging.thread", "true");

        // For example, path "/var/log" and file name "jpa.log" give "/var/log/jpa.log" on Unix.
        jpaProperties.put("eclipselink.logging.file", logFilePath+File.separator+this.eclipseLinkJPALogFileName);

        jpaProperties.put(CONNECTION_POOL_SEQUENCE, String.valueOf(this.sequenceConnectionPool));

        // JPA validates with the shared Spring validator, whose constraint validators get their
        // beans injected. When the router data filter is enabled, the JPA validation mode is set
        // to none.
        jpaProperties.put("javax.persistence.validation.factory",validator);
        if (this.orbitHttpSecurity.getRouterDataFilter().isEnable()){
            jpaProperties.put("javax.persistence.validation.mode", "none");
        }
		// A new map is built on every call, so the returned map can be changed without affecting
		// later calls.
		return jpaProperties;
	}
	
}
