/*
 * Converts text names into node-type and logger-level enum values through exact, case-sensitive
 * string switches, falling back to a fixed value when nothing matches. The two level converters
 * behave the same way: one reads the text from a logback Level, the other takes it directly.
 */
package com.mivirel.reporting.logger.util;

import ch.qos.logback.classic.Level;

import com.mivirel.reporting.logger.enums.LoggerLevelTypes;
import com.mivirel.reporting.node.registry.OrbitNodeType;

public class LoggerLevelUtil {

	/**
	 * Unknown names, including lower-case ones such as "web", yield WEB; a null argument makes the
	 * switch throw NullPointerException.
	 */
	public static OrbitNodeType buildNodeType(String nodeTypeVal) {
		OrbitNodeType nodeType = OrbitNodeType.WEB;
		switch (nodeTypeVal) {
		case "WEB":
			nodeType = OrbitNodeType.WEB;
			break;
		case "SCHEDULER":
			nodeType = OrbitNodeType.SCHEDULER;
			break;
		case "PUBLISHER":
			nodeType = OrbitNodeType.PUBLISHER;
			break;

		default:
			nodeType = OrbitNodeType.WEB;
			break;
		}
		return nodeType;
	}

	/**
	 * Matches on the level's levelStr text. Any name other than the five listed falls to the
	 * default branch.
	 */
	public static LoggerLevelTypes buildLoggerLevelType(Level level) {
		LoggerLevelTypes levelTypes = LoggerLevelTypes.INFO;
		switch (level.levelStr) {
		case "INFO":
			levelTypes = LoggerLevelTypes.INFO;
			break;
		case "DEBUG":
			levelTypes = LoggerLevelTypes.DEBUG;
			break;
		case "TRACE":
			levelTypes = LoggerLevelTypes.TRACE;
			break;
		case "WARN":
			levelTypes = LoggerLevelTypes.WARN;
			break;
		case "ERROR":
			levelTypes = LoggerLevelTypes.ERROR;
			break;

		default:
			levelTypes = LoggerLevelTypes.ERROR;
			break;
		}
		return levelTypes;
	}

	/**
	 * Same mapping as the Level overload: for example "warn" in lower case is not matched and
	 * returns ERROR, and a null argument throws NullPointerException.
	 */
	public static LoggerLevelTypes buildLoggerLevelType(String level) {
		LoggerLevelTypes levelTypes = LoggerLevelTypes.INFO;
		switch (level) {
		case "INFO":
			levelTypes = LoggerLevelTypes.INFO;
			break;
		case "DEBUG":
			levelTypes = LoggerLevelTypes.DEBUG;
			break;
		case "TRACE":
			levelTypes = LoggerLevelTypes.TRACE;
			break;
		case "WARN":
			levelTypes = LoggerLevelTypes.WARN;
			break;
		case "ERROR":
			levelTypes = LoggerLevelTypes.ERROR;
			break;

		default:
			levelTypes = LoggerLevelTypes.ERROR;
			break;
		}
		return levelTypes;
	}

}
