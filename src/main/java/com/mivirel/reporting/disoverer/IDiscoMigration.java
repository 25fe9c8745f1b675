/*
 * Contract for a migration run, given the Spring context and a map of objects.
 */
package com.mivirel.reporting.disoverer;

import java.util.Map;

import org.springframework.context.ApplicationContext;

public interface IDiscoMigration {	
	
	public abstract void executeMigration(ApplicationContext applicationContext, Map<String, Object> objectMap);
}
