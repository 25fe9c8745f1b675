/*
 * Central Spring configuration that switches on scheduling with cluster locks,
 * configuration-properties and component scanning, XML bean imports, encrypted properties, async
 * execution and method-level security. Several beans are service-locator proxies over factory
 * interfaces, which let callers fetch implementation beans through interface methods at runtime.
 * The rest are shared instances (ModelMapper, RestTemplate, JdbcTemplate and two resource
 * loaders), plus a customised embedded Tomcat, a property encryptor and a JDBC-backed ShedLock
 * lock provider that reuses the JdbcTemplate bean.
 */
package com.mivirel.reporting.core.config;

import com.mivirel.reporting.cpm.cube.CubeSourceDataFactory;
import com.mivirel.reporting.metadata.query.impl.SqlQueryGeneratorFactory;
import com.mivirel.reporting.metadata.query.model.MetadataQueryExecFactory;
import com.mivirel.reporting.node.registry.NodeRegistryFactory;
import com.mivirel.reporting.services.OrbitWebServiceFactory;
import com.mivirel.reporting.web.constants.OrbitMenuPermissionConstants;
import com.mivirel.reporting.web.util.ResourceLoader;
import com.ulisesbocchio.jasyptspringboot.annotation.EnableEncryptableProperties;

import java.util.TimeZone;

import javax.sql.DataSource;

import org.aopalliance.intercept.MethodInvocation;
import net.javacrumbs.shedlock.core.LockProvider;
import net.javacrumbs.shedlock.provider.jdbctemplate.JdbcTemplateLockProvider;
import net.javacrumbs.shedlock.spring.annotation.EnableSchedulerLock;

import org.apache.catalina.Context;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.jasypt.encryption.StringEncryptor;
import org.jasypt.encryption.pbe.PooledPBEStringEncryptor;
import org.jasypt.encryption.pbe.config.SimpleStringPBEConfig;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ServiceLocatorFactoryBean;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.expression.spel.support.StandardTypeLocator;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.web.client.RestTemplate;

@Configuration
@EnableScheduling
@ConfigurationPropertiesScan("com.mivirel.reporting") 
@EnableSchedulerLock(defaultLockAtMostFor = "10m")
@ComponentScan(value = {"com.mivirel.license"})
@ImportResource(value = {"classpath:spring/security-providers.xml", "classpath:spring/data-loaders.xml"})
@EnableEncryptableProperties
@EnableAsync(proxyTargetClass = true)
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class OrbitConfiguration {
	
	// Resolved from orbit.license.domain.name; because the placeholder has no default, context
	// creation fails when the property is missing.
	@Value("${orbit.license.domain.name}")
	private String domain;

    /**
     * Gets the orbit config
     *
     * @return the orbit config Data
     */
    @Bean
    public OrbitConfigData orbitConfigData(){
    	return new OrbitConfigData(domain);
    }

	/**
	 * Service locator bean for SQL query generator factories.
	 */
	@Bean
	public ServiceLocatorFactoryBean sqlQueryGeneratorFactory() {
		// Spring exposes a proxy that implements the given interface; each call to one of its
		// methods fetches a matching bean from the context, by bean name when the method takes a
		// String id and otherwise by return type.
		ServiceLocatorFactoryBean bean = new ServiceLocatorFactoryBean();
		bean.setServiceLocatorInterface(SqlQueryGeneratorFactory.class);
		return bean;
	}
	
	/**
	* Service locator bean for cube source data factories.
	*/
	@Bean
	public ServiceLocatorFactoryBean cubeSourceDataFactory() {
	 // Uses the same service-locator proxy, here for CubeSourceDataFactory.
	 ServiceLocatorFactoryBean bean = new ServiceLocatorFactoryBean();
	 	bean.setServiceLocatorInterface(CubeSourceDataFactory.class);
	 	return bean;
	}
	
    /**
     * Service locator bean for Node register.
     */
    @Bean
    public ServiceLocatorFactoryBean nodeRegistryFactory() {
        // Uses the same service-locator proxy, here for NodeRegistryFactory.
        ServiceLocatorFactoryBean bean = new ServiceLocatorFactoryBean();
        bean.setServiceLocatorInterface(NodeRegistryFactory.class);
        return bean;
    }
    
    /**
     * Evaluates @PreAuthorize expressions. They name T(OrbitMenuPermissionConstants) without its
     * package, so the package is imported for type references.
     */
    @Bean
    public static MethodSecurityExpressionHandler methodSecurityExpressionHandler() {
        // An anonymous subclass, so only creation of the evaluation context changes and all other
        // expression handling is inherited.
        return new DefaultMethodSecurityExpressionHandler() {
            @Override
            public StandardEvaluationContext createEvaluationContextInternal(Authentication auth, MethodInvocation mi) {
                // super builds the standard method-security evaluation context; only its type
                // locator is replaced afterwards.
                StandardEvaluationContext context = super.createEvaluationContextInternal(auth, mi);
                // A fresh locator is built on every evaluation with this class's class loader; its
                // constructor already imports java.lang, so those types still resolve alongside
                // the added package.
                StandardTypeLocator typeLocator = new StandardTypeLocator(OrbitConfiguration.class.getClassLoader());
                typeLocator.registerImport(OrbitMenuPermissionConstants.class.getPackage().getName());
                context.setTypeLocator(typeLocator);
                return context;
            }
        };
    }

    /**
     * Placeholder configurer that resolves @Value expressions.
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertyConfigIn() {
    	// Static because it is a BeanFactoryPostProcessor: it has to exist before @Value fields
    	// such as domain are injected, which an instance method on this class could not guarantee.
    	return new PropertySourcesPlaceholderConfigurer();
    }


	/**
	 * Service locator bean for Metadata query exec factory.
	 */
	@Bean
	public ServiceLocatorFactoryBean metadataQueryExecFactory() {
		// Uses the same service-locator proxy for MetadataQueryExecFactory; see
		// sqlQueryGeneratorFactory for how calls resolve beans.
		ServiceLocatorFactoryBean bean = new ServiceLocatorFactoryBean();
		bean.setServiceLocatorInterface(MetadataQueryExecFactory.class);
		return bean;
	}

	/**
	 * Service Locator bean for Orbit Web Services
	 */
	@Bean
	public ServiceLocatorFactoryBean orbitWebServicesFactory() {
		// Uses the same service-locator proxy for OrbitWebServiceFactory.
		ServiceLocatorFactoryBean bean = new ServiceLocatorFactoryBean();
		bean.setServiceLocatorInterface(OrbitWebServiceFactory.class);
		return bean;
	}

	/**
	 * Bean for model mapper.
	 */
	@Bean
	public ModelMapper modelMapper() {
		return new ModelMapper();
	}

	/**
	 * Spring embedded tomcat factory
	 * 
	 * @return FactoryBean for tomcat
	 */
	@Bean
	public TomcatServletWebServerFactory tomcatFactory() {
		// Overrides postProcessContext, which runs on the Tomcat Context before the server starts.
		return new TomcatServletWebServerFactory() {
			@Override
			protected void postProcessContext(Context context) {
				// StandardRoot's cache size is in kilobytes, so 40960 allows about 40 MB of cached
				// static resources.
				final int cacheSize = 40960;
				// The larger cache takes effect only because the context's resources are replaced
				// with this StandardRoot; the jar-scanner cast below expects the default
				// StandardJarScanner.
				StandardRoot standardRoot = new StandardRoot(context);
				standardRoot.setCacheMaxSize(cacheSize); // static resource cache size
				context.setResources(standardRoot);
				((StandardJarScanner)context.getJarScanner()).setScanManifest(false); // skip manifest scanning
			}
		};
	}

	// Two ResourceLoader beans exist, so injection points need the bean name, orbitLogo or
	// resourceLoader, to choose between them.
	@Bean(name = "orbitLogo")
	public ResourceLoader orbitLogo() {
		return new ResourceLoader("email_templates/images/logo-white.png");
	}

	@Bean(name = "resourceLoader")
	public ResourceLoader resourceLoader() {
		return new ResourceLoader();
	}

	// A plain RestTemplate; no timeouts or converters are configured here.
	@Bean(name="restTemplate")
	public RestTemplate restTemplate() {
		return new RestTemplate();
	}
	
	// Bound to the application DataSource; lockProvider reuses this same bean.
	@Bean(name="jdbcTemplate")
	public JdbcTemplate jdbcTemplate(DataSource dataSource) {
		return new JdbcTemplate(dataSource);
	}

	// Every setting comes from OrbitEncryptionConstants, so a value encrypted under a different
	// algorithm, password, iteration count or output type cannot be decrypted by this bean.
	@Bean(name="orbitStringPropertyEncryptor")
	public StringEncryptor stringEncryptor() {
		PooledPBEStringEncryptor encryptor = new PooledPBEStringEncryptor();
		SimpleStringPBEConfig config = new SimpleStringPBEConfig();
		config.setAlgorithm(OrbitEncryptionConstants.PROPERTY_ENCRYPTION_ALGORITHM);
		config.setPassword(OrbitEncryptionConstants.PROPERTY_ENCRYPTION_PASSWORD);
		config.setKeyObtentionIterations(OrbitEncryptionConstants.PROPERTY_ENCRYPTION_KEY_OBTAIN_ITTERATIONS);
		config.setProviderName(OrbitEncryptionConstants.PROPERTY_ENCRYPTION_PROVIDER_NAME);
		config.setStringOutputType(OrbitEncryptionConstants.PROPERTY_ENCRYPTION_OUTPUT_TYPE);
		config.setSaltGeneratorClassName(OrbitEncryptionConstants.PROPERTY_ENCRYPTION_SALT_GENERATOR);
		// A pool size of 1 keeps a single underlying encryptor, so concurrent encrypt and decrypt
		// calls take turns on it.
		config.setPoolSize(("1"));
		encryptor.setConfig(config);
		return encryptor;
	}
	
	// Locks are kept in a table named shedlock with columns name, lock_until, locked_at and
	// locked_by, which must already exist. Calling jdbcTemplate(dataSource) inside this
	// @Configuration class returns the container's singleton rather than a new JdbcTemplate, and
	// UTC timestamps keep lock_until comparable across nodes in different time zones.
	@Bean
	public LockProvider lockProvider(DataSource dataSource) {
		return new JdbcTemplateLockProvider(
		     JdbcTemplateLockProvider.Configuration.builder()
		          .withTableName("shedlock")
		          .withColumnNames(new JdbcTemplateLockProvider.ColumnNames("name", "lock_until", "locked_at", "locked_by"))
		          .withJdbcTemplate(jdbcTemplate(dataSource))
		          .withTimeZone(TimeZone.getTimeZone("UTC"))
		          .build()
		);
	}


}
