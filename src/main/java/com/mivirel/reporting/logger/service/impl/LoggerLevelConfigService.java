/*
 * Seeds and reads the logger package table. populateLoggerConfig flattens the group-to-packages
 * map into one row per package prefix, and getLoggerLevelConfig reads every row back as DTOs.
 * LoggerLevelService calls the populate step only when that read comes back empty.
 */
package com.mivirel.reporting.logger.service.impl;

import com.mivirel.reporting.logger.dto.LoggerLevelConfigDto;
import com.mivirel.reporting.logger.mapper.LoggerLevelMapper;
import com.mivirel.reporting.logger.model.LoggerLevelConfig;
import com.mivirel.reporting.logger.repository.LoggerLevelConfigRepository;
import com.mivirel.reporting.logger.service.ILoggerLevelConfigService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Class LoggerLevelConfigService.
 */
@Service
public class LoggerLevelConfigService extends AbstractLoggerLevelService implements ILoggerLevelConfigService {

	private static final Logger log = LoggerFactory.getLogger(LoggerLevelConfigService.class);

	@Autowired
	private LoggerLevelMapper loggerLevelMapper;

	@Autowired
	private LoggerLevelConfigRepository levelConfigRepository;

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public boolean populateLoggerConfig() {
		log.info("Populating logger package level config");
		boolean b = false;

		// Example: the Web Request group has two prefixes, so it yields two rows. The current map
		// gives sixteen rows across ten groups.
		List<LoggerLevelConfigDto> levelConfigDtos = new ArrayList<>();
		Map<String, List<String>> loggerMap = getLoggersMap();
		if (MapUtils.isNotEmpty(loggerMap)) {
			loggerMap.forEach((key, value) -> {
				List<String> result = loggerMap.get(key);
				if (CollectionUtils.isNotEmpty(result)) {
					List<LoggerLevelConfigDto> configDtos = result.stream()
							.map(string -> LoggerLevelConfigDto.builder().loggerContextType(key).loggerPackageName(string).build()).collect(Collectors.toList());
					levelConfigDtos.addAll(configDtos);
				}
			});
		}

		List<LoggerLevelConfig> levelConfigs = loggerLevelMapper.dtoListToModelList(levelConfigDtos);
		// Nothing is deleted first. buildLoggers calls this method only after getLoggerLevelConfig
		// finds no rows.
		levelConfigRepository.saveAll(levelConfigs);

		log.info("Logger level config saved");
		b = true;
		return b;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public List<LoggerLevelConfigDto> getLoggerLevelConfig() {
		// Stays null, not an empty list, when the table has no rows. Callers test it with
		// CollectionUtils.isEmpty, which accepts null.
		List<LoggerLevelConfigDto> configDtos = null;
		List<LoggerLevelConfig> levels = levelConfigRepository.findAll();
		if (CollectionUtils.isNotEmpty(levels)) {
			configDtos = loggerLevelMapper.modelListToDtoList(levels);
		}
		return configDtos;
	}
}
