package com.mivirel.reporting.logger.service;

import com.mivirel.reporting.logger.dto.LoggerLevelDto;
import com.mivirel.reporting.logger.exception.LoggerLevelException;
import com.mivirel.reporting.logger.exception.LoggerLevelResetException;
import com.mivirel.reporting.node.registry.OrbitNodeType;

import java.util.List;
import java.util.Map;

/**
 * The Interface ILoggerLevelService.
 */
public interface ILoggerLevelService {

	/**
	 * Reset all logger levels.
	 *
	 * @param loggerLevelDtos the logger level dtos
	 * @param nodeType        the node type
	 * @return true, if successful
	 * @throws LoggerLevelResetException the logger level reset exception
	 */
	public boolean resetAllLoggerLevels(List<LoggerLevelDto> loggerLevelDtos, OrbitNodeType nodeType)
			throws LoggerLevelResetException;

	/**
	 * Reset by logger levels.
	 *
	 * @param loggerLevelDto the logger level dto
	 * @param nodeType       the node type
	 * @return true, if successful
	 * @throws LoggerLevelResetException the logger level reset exception
	 */
	public boolean resetByLoggerLevels(LoggerLevelDto loggerLevelDto, OrbitNodeType nodeType)
			throws LoggerLevelResetException;

	/**
	 * Configure logger levels.
	 *
	 * @param nodeType the node type
	 * @return true, if successful
	 * @throws LoggerLevelException the logger level exception
	 */
	public boolean configureLoggerLevels(OrbitNodeType nodeType) throws LoggerLevelException;

	/**
	 * Apply custom loggers with levels.
	 *
	 * @param nodeType the node type
	 * @return true, if successful
	 */
	public boolean applyCustomLoggersWithLevels(OrbitNodeType nodeType);

	/**
	 * Find all logger levels.
	 *
	 * @param nodeType the node type
	 * @return the list
	 * @throws LoggerLevelException the logger level exception
	 */
	public List<LoggerLevelDto> findAllLoggerLevels(OrbitNodeType nodeType) throws LoggerLevelException;

	/**
	 * Builds the loggers.
	 *
	 * @param nodeType the node type
	 * @return the list
	 * @throws LoggerLevelException the logger level exception
	 */
	public List<LoggerLevelDto> buildLoggers(OrbitNodeType nodeType) throws LoggerLevelException;

	/**
	 * Returns the context names mapped to their logger packages. A stored loggerName must equal
	 * one of these keys for its level to reach Logback; any other name is kept in the table but
	 * changes no logger. The shown implementation builds a new map on each call, though the
	 * package lists inside it are shared.
	 */
	public Map<String, List<String>> getLoggers();
}
