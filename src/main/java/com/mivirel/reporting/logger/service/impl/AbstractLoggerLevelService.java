/*
 * Holds the fixed catalogue of logger groups that both logger services share. getLoggersMap maps
 * each group name to the package prefixes it covers, and getLoggersDefaultLevelMap gives each
 * group a default level. Both maps use the same ten group names, so a group name stored in the
 * database can be looked up in either one. Each call builds a new HashMap, but the lists inside
 * are the shared static constants.
 */
package com.mivirel.reporting.logger.service.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLoggerLevelService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractLoggerLevelService.class);
	
	/**
	 * Package prefixes. Logback treats each one as a parent logger, so a level set here also
	 * covers sub-packages that have no level of their own.
	 */
	public static final List<String> JPA_LOGGERS = Arrays.asList("org.eclipse.persistence", "org.springframework.transaction", "javax.transaction", "javax.persistence", "org.springframework.data");
	public static final List<String> WEB_LOGGERS = Arrays.asList("ch.ralscha", "org.springframework.web");
	public static final List<String> DB_LOGGERS = Arrays.asList("com.zaxxer.hikari");
	public static final List<String> ORBIT_METADATA_LOGGERS = Arrays.asList("com.mivirel.reporting.metadata.query");
	public static final List<String> ORBIT_ETL_LOGGERS = Arrays.asList("com.mivirel.reporting.etl");
	public static final List<String> ORBIT_MIGRATION_LOGGERS = Arrays.asList("com.mivirel.reporting.migrate");
	public static final List<String> ORBIT_JOB_LOGGERS = Arrays.asList("com.mivirel.reporting.job");
	/**
	 * This prefix is the parent of the metadata, ETL, migration and job prefixes. A level set on
	 * one of those more specific prefixes takes precedence over ORBIT Core for its packages.
	 */
	public static final List<String> ORBIT_LOGGERS = Arrays.asList("com.mivirel.reporting");
	public static final List<String> ORBIT_EXCEL_LOGGERS = Arrays.asList("com.grapecity", "org.docx4j");
	public static final List<String> FRAMEWORK_LOGGERS = Arrays.asList("org.springframework");
	
	
	public static Map<String, List<String>> getLoggersMap () {
		Map<String, List<String>> LOGGERS_MAP = new HashMap<>();
		LOGGERS_MAP.put("Database Connector Engine", JPA_LOGGERS);
		LOGGERS_MAP.put("Database Resource", DB_LOGGERS);
		LOGGERS_MAP.put("Web Request", WEB_LOGGERS);
		LOGGERS_MAP.put("ORBIT Core", ORBIT_LOGGERS);
		LOGGERS_MAP.put("ORBIT Metadata", ORBIT_METADATA_LOGGERS);
		LOGGERS_MAP.put("ORBIT Job", ORBIT_JOB_LOGGERS);
		LOGGERS_MAP.put("ORBIT ETL", ORBIT_ETL_LOGGERS);
		LOGGERS_MAP.put("ORBIT Migration", ORBIT_MIGRATION_LOGGERS);
		LOGGERS_MAP.put("ORBIT Excel", ORBIT_EXCEL_LOGGERS);
		LOGGERS_MAP.put("Framework", FRAMEWORK_LOGGERS);
		
		LOGGER.debug("Constructed loggers map : {}", LOGGERS_MAP);
		return LOGGERS_MAP;
	}
	
	
	/**
	 * The keys must match getLoggersMap, because buildLoggers looks up each stored group name
	 * here. ORBIT's own groups start at DEBUG, while the Excel group and third-party groups start
	 * at ERROR.
	 */
	public static Map<String, String> getLoggersDefaultLevelMap () {
		Map<String, String> loggerDefaultLevel= new HashMap<>();
		
		loggerDefaultLevel.put("ORBIT Core", "DEBUG");
		loggerDefaultLevel.put("ORBIT Metadata", "DEBUG");
		loggerDefaultLevel.put("ORBIT Job", "DEBUG");
		loggerDefaultLevel.put("ORBIT ETL", "DEBUG");
		loggerDefaultLevel.put("ORBIT Migration", "DEBUG");
		loggerDefaultLevel.put("ORBIT Excel", "ERROR");
		loggerDefaultLevel.put("Database Connector Engine", "ERROR");
		loggerDefaultLevel.put("Database Resource", "ERROR");
		loggerDefaultLevel.put("Web Request", "ERROR");
		loggerDefaultLevel.put("Framework", "ERROR");
		
		LOGGER.debug("Constructed loggers default level map : {}", loggerDefaultLevel);
		return loggerDefaultLevel;
	}
}
