/*
 * Serves three Ext Direct remote methods that read, rebuild and save logger level settings for one
 * node type. Each delegates to ILoggerLevelService and reports the outcome as a map with "status"
 * ("success" or "fail") and "msg" entries. Every method first passes the incoming node type
 * through fallbackNodeType, so a blank value targets the node this instance runs as, and then
 * through LoggerLevelUtil.buildNodeType before calling the service. Only the read method returns
 * data beyond status: the levels sorted by logger name, plus the level and node type choices a
 * client can offer.
 */
package com.mivirel.reporting.logger.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;

import com.mivirel.reporting.collaboration.tx.OrbitReadTransaction;
import com.mivirel.reporting.logger.controller.response.GetAllLoggerLevelsResponse;
import com.mivirel.reporting.logger.dto.LoggerLevelDto;
import com.mivirel.reporting.logger.enums.LoggerLevelTypes;
import com.mivirel.reporting.logger.exception.LoggerLevelException;
import com.mivirel.reporting.logger.exception.LoggerLevelResetException;
import com.mivirel.reporting.logger.service.ILoggerLevelService;
import com.mivirel.reporting.logger.util.LoggerLevelUtil;
import com.mivirel.reporting.node.registry.OrbitNodeProperties;
import com.mivirel.reporting.node.registry.OrbitNodeType;
import com.mivirel.reporting.web.controllers.AbstractController;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller("LoggerLevelController")
public class LoggerLevelController extends AbstractController{

    private static final Logger log= LoggerFactory.getLogger(LoggerLevelController.class);

    @Autowired
    private ILoggerLevelService loggerLevelService;

    @Autowired
    private OrbitNodeProperties nodeProperties;

    @OrbitReadTransaction
    @ExtDirectMethod
    public Map<String,Object> getLoggersInfo(String nodeType) {
        nodeType = fallbackNodeType(nodeType);
        final Map<String, Object> response = new HashMap<>();
        GetAllLoggerLevelsResponse levelsResponse = null;
        log.info("Fetching configured loggers from DB for node type : [{}]", nodeType);
        try {
            List<LoggerLevelDto> levelDtos = loggerLevelService.findAllLoggerLevels(LoggerLevelUtil.buildNodeType(nodeType));
            // Sorting is skipped for a null or empty result, and that value still goes into the
            // response unchanged.
            if (CollectionUtils.isNotEmpty(levelDtos)) {
                // Ascending natural order of logger names, e.g. "com.b", "com.a.x", "com.a" become
                // "com.a", "com.a.x", "com.b".
                levelDtos = levelDtos.stream()
                        .sorted(Comparator.comparing(LoggerLevelDto::getLoggerName))
                        .collect(Collectors.toList());
            } else {
                log.warn("Logger levels are empty for node type : [{}]", nodeType);
            }
            levelsResponse = GetAllLoggerLevelsResponse.builder()
                    .loggerLevels(levelDtos)
                    .loggerLevelTypes(LoggerLevelTypes.values())
                    .build();
            response.put("loggerLevelTypes", levelsResponse.getLoggerLevelTypes());
            response.put("loggerLevels", levelsResponse.getLoggerLevels());
            response.put("nodeTypes", OrbitNodeType.values());
            response.put("nodeType", nodeType);
            response.put("status", "success");
            response.put("msg", "Loggers fetched successfully");
            log.info("Loaded all configured loggers for node type : [{}]", nodeType);
        } catch (final LoggerLevelException e) {
            log.error("Unable to fetch logger levels from DB", e);
            // On failure the map carries only status and msg, with no lists and no node type.
            response.put("status", "fail");
            response.put("msg", "Loggers fetched failed");
        }
        return response;
    }

    @ExtDirectMethod
    public Map<String, String> resetLoggers(String nodeType)  {
        nodeType = fallbackNodeType(nodeType);
        log.info("Resetting the loggers for node type : [{}]", nodeType);
        final Map<String, String> response = new HashMap<>();
        try {
            final List<LoggerLevelDto> loggerLevelDtos = loggerLevelService.buildLoggers(LoggerLevelUtil.buildNodeType(nodeType));
            loggerLevelService.resetAllLoggerLevels(loggerLevelDtos, LoggerLevelUtil.buildNodeType(nodeType));
            response.put("status", "success");
            response.put("msg", "Loggers reset completed");
            log.info("Resetting the loggers successfull for node type : [{}]", nodeType);
        } catch (final LoggerLevelException e) {
            log.error("Reset logger levels failed", e);
            response.put("status", "fail");
            response.put("msg", "Logger level reset failed");
        }
        return response;
    }

    @ExtDirectMethod
    public Map<String, String> saveLoggerLevels(String nodeType, List<LoggerLevelDto> loggerLevelDtos) {
        nodeType = fallbackNodeType(nodeType);
        final Map<String, String> response = new HashMap<>();
        log.info("Saving logger levels for node type : [{}]", nodeType);
        try {
            loggerLevelService.resetAllLoggerLevels(loggerLevelDtos, LoggerLevelUtil.buildNodeType(nodeType));
            response.put("status", "success");
            response.put("msg", "Logger level applied");
            log.info("Logger levels saved successfully for node type : [{}]", nodeType);
        } catch (final LoggerLevelResetException e) {
            log.error("Save logger levels failed", e);
            response.put("status", "fail");
            response.put("msg", "Logger level does't applied");
        }
        return response;
    }

    /**
     * StringUtils.isBlank treats null, "" and whitespace such as "  " alike and replaces each with
     * the configured node type. Any other value is returned untouched, not trimmed, so " x " stays
     * " x ".
     */
    private String fallbackNodeType(String nodeType) {
        if (StringUtils.isBlank(nodeType)) {
            nodeType = nodeProperties.getType();
            log.debug("Got empty node type, Fallback to current node type : [{}]", nodeType);
        }
        return nodeType;
    }
}
