package com.mivirel.reporting.logger.service;

import com.mivirel.reporting.logger.dto.LoggerLevelConfigDto;

import java.util.List;

/**
 * The Interface ILoggerLevelConfigService.
 */
public interface ILoggerLevelConfigService {

	/**
	 * Populate logger config.
	 * 
	 * @return true, if successful
	 */
	public boolean populateLoggerConfig();

	/**
	 * Gets the logger level config.
	 * 
	 * @return the logger level config
	 */
	public List<LoggerLevelConfigDto> getLoggerLevelConfig();

}
