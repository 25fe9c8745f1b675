/*
 * Starts the Spring application either standalone through main or as a deployed WAR through
 * SpringBootServletInitializer, with JMX auto-configuration excluded.
 */
package com.mivirel.reporting;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jmx.JmxAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.web.WebApplicationInitializer;

@SpringBootApplication(exclude = JmxAutoConfiguration.class)
public class OrbitApplication extends SpringBootServletInitializer implements WebApplicationInitializer {

	public static void main(String[] args) {
		SpringApplication.run(OrbitApplication.class, args);
	}

	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
		// Registers this class as the source, so a container deployment loads the same
		// configuration as main.
		return builder.sources(OrbitApplication.class);
	}

}
