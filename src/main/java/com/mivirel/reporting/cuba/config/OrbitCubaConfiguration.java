/*
 * Spring configuration that wires data loading for the YARG reporting engine. It builds a loader
 * factory that maps the loader names "orbitqe" and "groovy" to their implementations, and backs
 * the Groovy loader with a scripting bean. It can also load an Aspose Words license from the
 * classpath, but that bean is created only when the office-convertor property equals "false".
 */
package com.mivirel.reporting.cuba.config;

import com.aspose.words.License;
import com.haulmont.yarg.loaders.ReportDataLoader;
import com.haulmont.yarg.loaders.factory.DefaultLoaderFactory;
import com.haulmont.yarg.loaders.impl.GroovyDataLoader;
import com.haulmont.yarg.util.groovy.DefaultScriptingImpl;
import com.mivirel.reporting.services.cuba.OrbitDataLoader;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

@Configuration
public class OrbitCubaConfiguration {

	private final Logger logger = LoggerFactory.getLogger(OrbitCubaConfiguration.class);


	@Autowired
	private OrbitDataLoader orbitDataLoader;

	@Bean
	@ConditionalOnProperty(name = "orbit.cuba.reporting.office.convertor", havingValue = "false")
	public License asposeLicense() {
		// If the license file is missing or unreadable, the failure is only logged and the License
		// object is still returned, so context startup does not stop on it.
		DefaultResourceLoader loader = new DefaultResourceLoader();
		Resource storeFile = loader.getResource("classpath:license/orbit.Aspose.Words.Java.lic");
		License license = new License();
		try {
			license.setLicense(storeFile.getInputStream());
			logger.info("Aspose License is Loaded");
		} catch (Exception e) {
			logger.error("Aspose License is loading failed ", e);
		}
		return license;
	}

	@Bean
	public DefaultLoaderFactory orbitCubaLoaderFactory() {
		DefaultLoaderFactory defaultLoaderFactory = new DefaultLoaderFactory();
		Map<String, ReportDataLoader> dataLoaders = new HashMap<String, ReportDataLoader>();
        // The map keys are the loader type names that report definitions use to choose a loader;
        // the injected OrbitDataLoader serves "orbitqe".
        dataLoaders.put("orbitqe", orbitDataLoader);
        // Because this is a @Configuration class, calling groovyDataLoader() here returns the same
        // singleton bean Spring registers, not a second instance.
        dataLoaders.put("groovy",groovyDataLoader());
        defaultLoaderFactory.setDataLoaders(dataLoaders);
		return defaultLoaderFactory;
	}
	
	@Bean
	public DefaultScriptingImpl defaultScriptingImpl() {
		return new DefaultScriptingImpl();
	}
	
	@Bean
	public GroovyDataLoader groovyDataLoader() {
		// The scripting bean is obtained through its method for the same reason, so the loader
		// shares the registered DefaultScriptingImpl.
		return new GroovyDataLoader(defaultScriptingImpl());
	}

}
