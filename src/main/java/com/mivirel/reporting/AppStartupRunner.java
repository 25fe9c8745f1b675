/*
 * Logs a startup banner once the Spring context is ready. Spring Boot calls run once as an
 * ApplicationRunner. The banner holds node info, the version from VersionUtil, the configured
 * base, scheduler and publisher URLs, and paths under the home directory. getOrbitHome resolves
 * that directory and is called again for each path line, so all of them share one base.
 */
package com.mivirel.reporting;

import com.mivirel.reporting.services.diagnostics.NodeInfo;
import com.mivirel.reporting.web.util.VersionUtil;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class AppStartupRunner implements ApplicationRunner {
	private static final String LOG_SEPERATOR = "=======================================================================================";

	@Value("${orbit.reporting.base.url}")
	private String baseURL;

	@Value("${orbit.scheduler-node.url}")
	private String schedulerNodeURL;

	@Value("${orbit.publisher-node.url}")
	private String publisherNodeURL;

	@Value("${orbit.reporting.home.path}")
	private String orbitHomeDir;

	@Value("${orbit.cuba.reporting.office.path}")
	private String librePathLocation;

	@Value("${orbit.cuba.reporting.office.ports}")
	private String librePorts;

	@Autowired
	private Environment environment;

	@Autowired
	private VersionUtil versionUtil;

	private static final Logger LOGGER = LoggerFactory.getLogger(AppStartupRunner.class);

	/**
	 * Resolves the home directory in this order: the configured home property (trimmed), then the
	 * ORBIT_HOME Environment property, then java.io.tmpdir plus "/orbit_home/". A blank configured
	 * value counts as unset.
	 */
	private String getOrbitHome() {
		String orbitHome = null;
		if (StringUtils.isNotBlank(orbitHomeDir)) {
			orbitHome = orbitHomeDir.trim();
		} else {
			String tempPath = System.getProperty("java.io.tmpdir") + "/orbit_home/";
			orbitHome = environment.getProperty("ORBIT_HOME", tempPath);
		}
		// Guarantees a trailing separator so callers can append "licenses", "logs" or "outputs"
		// directly. For example, " /opt/orbit " trims to "/opt/orbit" and becomes "/opt/orbit/" on
		// a "/" separator system.
		if (!orbitHome.endsWith(File.separator)) {
			orbitHome = orbitHome.concat(File.separator);
		}
		return orbitHome;
	}

	@Override
	public void run(ApplicationArguments args) throws Exception {
		String lineSeparator = System.getProperty("line.separator");
		String version = this.versionUtil.getVersion();

		// The two line-separator placeholders put the node info on its own lines below the
		// heading; NodeInfo is printed through its string form.
		LOGGER.info("{}System info : {}{}", lineSeparator, lineSeparator, new NodeInfo());
		LOGGER.info("");
		LOGGER.info(LOG_SEPERATOR);
		LOGGER.info("||                                  Orbit Analytics                                  ||");
		LOGGER.info(LOG_SEPERATOR);
		LOGGER.info("||");
		LOGGER.info("||   Orbit Reporting Version  : {}", version);
		LOGGER.info("||");
		LOGGER.info("||   Orbit Base URL is : {}", baseURL);
		LOGGER.info("||");
		// Only the scheduler URL is checked. When it is set, the publisher URL is logged as is,
		// even if blank. When it is blank, warnings are logged instead of either URL.
		if (StringUtils.isNotBlank(schedulerNodeURL)) {
			LOGGER.info("||   Orbit Scheduler node URL is : {}", schedulerNodeURL);
			LOGGER.info("||");
			LOGGER.info("||   Orbit Publisher node URL is : {}", publisherNodeURL);
		} else {
			LOGGER.warn("||   Orbit common server not configured.");
			LOGGER.warn("||   This instance is running with combination of web, scheduler & publisher nodes.");
			LOGGER.warn("||   Please split the web, scheduler & publisher nodes separately in production");
		}
		LOGGER.info("||");
		LOGGER.info("||   Orbit Home path : {}", getOrbitHome());
		LOGGER.info("||");
		LOGGER.info("||   Orbit Licenses path : {}", getOrbitHome() + "licenses");
		LOGGER.info("||");
		LOGGER.info("||   Orbit Application Logs path : {}", getOrbitHome() + "logs");
		LOGGER.info("||");
		LOGGER.info("||   Orbit Application Outputs path : {}", getOrbitHome() + "outputs");
		LOGGER.info("||");
		LOGGER.info("||   Orbit Reporting application deployment completed at : {}", new Date());
		LOGGER.info("||");
		LOGGER.info(LOG_SEPERATOR);
		LOGGER.info("||                                  Orbit Analytics                                  ||");
		LOGGER.info(LOG_SEPERATOR);
	}

}
