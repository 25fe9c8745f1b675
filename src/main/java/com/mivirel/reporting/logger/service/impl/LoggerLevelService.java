/*
 * Stores logger levels per node type and applies them to the running logback context. Each row
 * names a logger group, such as "Web Request", and a level. Applying a row looks the group up in
 * getLoggersMap and sets that level on every prefix in the group. Full resets and first-time
 * configuration both go through manageLoggers, which replaces all rows of the node type and then
 * re-applies them from the database. A single-group reset swaps one row and applies only that
 * group.
 */
package com.mivirel.reporting.logger.service.impl;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.mivirel.reporting.logger.dto.LoggerLevelConfigDto;
import com.mivirel.reporting.logger.dto.LoggerLevelDto;
import com.mivirel.reporting.logger.exception.LoggerLevelException;
import com.mivirel.reporting.logger.exception.LoggerLevelResetException;
import com.mivirel.reporting.logger.mapper.LoggerLevelMapper;
import com.mivirel.reporting.logger.model.LoggerLevel;
import com.mivirel.reporting.logger.repository.LoggerLevelRepository;
import com.mivirel.reporting.logger.service.ILoggerLevelConfigService;
import com.mivirel.reporting.logger.service.ILoggerLevelService;
import com.mivirel.reporting.logger.util.LoggerLevelUtil;
import com.mivirel.reporting.node.registry.OrbitNodeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Class LoggerLevelService.
 */
@Service
public class LoggerLevelService extends AbstractLoggerLevelService implements ILoggerLevelService {

	private static final Logger log = LoggerFactory.getLogger(LoggerLevelService.class);

	@Autowired
	private LoggerLevelMapper loggerLevelMapper;

	@Autowired
	private LoggerLevelRepository levelRepository;

	/**
	 * Supplies the package config rows that buildLoggers turns into one default group each.
	 */
	@Autowired
	private ILoggerLevelConfigService configService;

	/**
	 * {@inheritDoc}
	 * 
	 * @throws LoggerLevelResetException the logger level reset exception
	 */
	@Override
	@Transactional
	public boolean resetAllLoggerLevels(List<LoggerLevelDto> loggerLevelDtos, OrbitNodeType nodeType)
			throws LoggerLevelResetException {
		log.info("Resetting all the loggers");

		List<LoggerLevel> levels = loggerLevelMapper.loggerLevelDtoListToLoggerLevelList(loggerLevelDtos);
		if (CollectionUtils.isNotEmpty(levels)) {
			// Overwrites each row's node type with the one passed in, so every saved row belongs
			// to nodeType whatever the caller sent.
			levels.stream().forEach(level -> level.setNodeType(nodeType));
		}
		this.manageLoggers(levels, nodeType);
		return true;
	}

	private void manageLoggers(List<LoggerLevel> levels, OrbitNodeType nodeType) {
		log.debug("Removing all the loggers");
		// Deleting before saving makes the new list fully replace the node type's rows.
		this.levelRepository.deleteByNodeType(nodeType);
		log.debug("Removed all the loggers");

		// Clearing ids makes saveAll insert fresh rows instead of merging into the ids just
		// deleted.
		levels.forEach(level -> level.setId(null));
		this.levelRepository.saveAll(levels);
		log.debug("Saved all the loggers");

		// Re-reads the rows just saved for this node type and pushes their levels into logback.
		this.applyCustomLoggersWithLevels(nodeType);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws LoggerLevelResetException the logger level reset exception
	 */
	@Override
	@Transactional
	public boolean resetByLoggerLevels(LoggerLevelDto loggerLevelDto, OrbitNodeType nodeType) throws LoggerLevelResetException {
		log.info("Resetting the logger : {}", loggerLevelDto.getLoggerName());
		LoggerLevel level = loggerLevelMapper.dtoToModel(loggerLevelDto);
		level.setNodeType(nodeType);

		// The lookup uses loggerName within the rows of the given node type.
		LoggerLevel loggerLevel = this.levelRepository.findByNodeType(nodeType).stream()
				.filter(l -> Objects.equals(loggerLevelDto.getLoggerName(), l.getLoggerName()))
				.findFirst().orElse(null);
		if (loggerLevel != null) {
			log.debug("Found the logger with name : {}", loggerLevelDto.getLoggerName());
		}

		// Removing the old row means the group's previous level is replaced rather than left
		// beside the new row that save inserts.
		if (loggerLevel != null) {
			this.levelRepository.delete(loggerLevel);
		}
		log.info("Removing the logger : {}", loggerLevelDto.getLoggerName());

		this.levelRepository.save(level);
		log.info("Reset done the logger : {}", loggerLevelDto.getLoggerName());

		// configuring logger
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		// Only this group is applied, and other groups keep their current logback levels. Example:
		// Web Request at DEBUG sets ch.ralscha and org.springframework.web to DEBUG.
		this.configureLoggerLevel(context, level);

		return true;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws LoggerLevelException the logger level exception
	 */
	@Override
	@Transactional
	public boolean configureLoggerLevels(OrbitNodeType nodeType) throws LoggerLevelException {
		log.info("Configuring all the loggers");

		// Here the node type comes from the DTOs that buildLoggers creates, not from a stamp added
		// afterwards.
		List<LoggerLevelDto> loggerLevelDtos = this.buildLoggers(nodeType);
		List<LoggerLevel> levels = loggerLevelMapper.loggerLevelDtoListToLoggerLevelList(loggerLevelDtos);

		this.manageLoggers(levels, nodeType);

		return true;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws LoggerLevelException the logger level exception
	 */
	@Override
	public List<LoggerLevelDto> buildLoggers(OrbitNodeType nodeType) throws LoggerLevelException {
		List<LoggerLevelDto> loggerLevelDtos = new ArrayList<>();

		log.info("Building loggers for node type : [{}]", nodeType.name());

		List<LoggerLevelConfigDto> configDtos = this.configService.getLoggerLevelConfig();
		// An empty config table is seeded once and then re-read, so the first call on a new
		// database still returns defaults.
		if (CollectionUtils.isEmpty(configDtos)) {
			log.debug("Loggers are not configured, populating now.");
			this.configService.populateLoggerConfig();
			configDtos = this.configService.getLoggerLevelConfig();
			log.debug("Loggers populated into database");
		}

		if (CollectionUtils.isNotEmpty(configDtos)) {
			Map<String, String> loggersDefaultLevelMap = getLoggersDefaultLevelMap();
			log.debug("Configured loggers found and building the response is in progress.");

			// The config has one row per package, so collecting group names into a set collapses
			// them. Sixteen rows give ten DTOs, in no fixed order.
			Set<String> loggerContextTypes = configDtos.stream().map(config -> config.getLoggerContextType()).collect(Collectors.toSet());
			log.debug("Avaialable loggers contexts : {}", loggerContextTypes);

			loggerContextTypes.forEach(config -> {
				// The group name becomes the DTO's loggerName, and its level comes from the
				// default map; for example, ORBIT Excel gets ERROR.
				LoggerLevelDto loggerLevelDto = LoggerLevelDto.builder()
						.loggerLevel(
								LoggerLevelUtil.buildLoggerLevelType(loggersDefaultLevelMap.get(config)))
						.loggerName(config)
						.nodeType(LoggerLevelUtil.buildNodeType(nodeType.value())).build();
				log.debug("Constrcuted logger dto with data : {}", loggerLevelDto);
				loggerLevelDtos.add(loggerLevelDto);
			});

		}
		// The list is empty, not null, when no config can be read.
		return loggerLevelDtos;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public boolean applyCustomLoggersWithLevels(OrbitNodeType nodeType) {
		log.info("Applying ORBIT UI configured loggers and their levels");

		// Reads only rows of this node type. Nothing is applied when there are none, and the
		// method returns true either way.
		List<LoggerLevel> levels = this.levelRepository.findByNodeType(nodeType);

		if (CollectionUtils.isNotEmpty(levels)) {
			// The cast assumes logback is the SLF4J backend; any other binding makes it throw
			// ClassCastException.
			LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
			levels.forEach(loggerLevel -> {
				configureLoggerLevel(loggerContext, loggerLevel);
			});
		}
		return true;
	}

	private void configureLoggerLevel(LoggerContext loggerContext, LoggerLevel loggerLevel) {
		Map<String, List<String>> LOGGERS_MAP = getLoggersMap();
		if (MapUtils.isNotEmpty(LOGGERS_MAP)) {
			// A loggerName that is not one of the group names finds no list, so the row is skipped
			// without notice.
			List<String> list = LOGGERS_MAP.get(loggerLevel.getLoggerName());
			if (CollectionUtils.isNotEmpty(list)) {
				list.forEach(l -> {
					ch.qos.logback.classic.Logger logger = loggerContext.getLogger(l);
					// Level.toLevel falls back to DEBUG for a name that logback does not
					// recognise.
					logger.setLevel(Level.toLevel(loggerLevel.getLoggerLevel().name()));
					log.debug("Applying logger name : [{}] with level : [{}] of context : [{}]", logger.getName(),
							loggerLevel.getLoggerLevel().name(), loggerLevel.getLoggerName());
				});
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public List<LoggerLevelDto> findAllLoggerLevels(OrbitNodeType nodeType) throws LoggerLevelException {
		// Returns null, not an empty list, when the node type has no rows.
		List<LoggerLevelDto> loggerLevelDtos = null;

		log.info("Getting all logger levels from database");
		List<LoggerLevel> levels = this.levelRepository.findByNodeType(nodeType);
		if (CollectionUtils.isNotEmpty(levels)) {
			loggerLevelDtos = loggerLevelMapper.loggerLevelListToLoggerLevelDtoList(levels);
			log.debug("Constructed all loggers dto objects");
		}
		return loggerLevelDtos;
	}

	@Override
	public Map<String, List<String>> getLoggers() {
		return getLoggersMap();
	}

}
