/*
 * Signs in as the administrator and reads the WEB node's logger levels through the controller. It
 * then raises the migration logger to TRACE, saves the list, and checks that Logback's logger for
 * the migrate package takes that level and that it is stored. The reset runs in a finally block,
 * so a failed assertion still puts the default back. The last check expects that default to be
 * DEBUG.
 */
package com.mivirel.reporting.logger.controller;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.logger.dto.LoggerLevelDto;
import com.mivirel.reporting.logger.enums.LoggerLevelTypes;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * B13: a logger level changed for this node's type is stored and applied to Logback, and a reset brings
 * the default levels back.
 */
class LoggerLevelJobsTest extends OrbitApplicationTest {

    private static final String MIGRATION = "ORBIT Migration";

    @Autowired
    private LoggerLevelController loggerLevelController;

    @Test
    @SuppressWarnings("unchecked")
    void changesAndResetsALoggerLevel() {
        signInAs(ADMIN);
        // A null node type is passed here, and the asserted nodeType shows the answer is for WEB.
        // The later calls name WEB explicitly.
        Map<String, Object> info = loggerLevelController.getLoggersInfo(null);
        assertThat(info).containsEntry("status", "success").containsEntry("nodeType", "WEB");
        List<LoggerLevelDto> levels = (List<LoggerLevelDto>) info.get("loggerLevels");
        assertThat(levels).extracting(LoggerLevelDto::getLoggerName).contains(MIGRATION, "ORBIT Core");

        // Only the migration entry changes, and every other entry is saved as read. That is why
        // the stored list is expected to have the same size.
        levels.stream().filter(l -> MIGRATION.equals(l.getLoggerName()))
                .forEach(l -> l.setLoggerLevel(LoggerLevelTypes.TRACE));
        try {
            assertThat(loggerLevelController.saveLoggerLevels("WEB", levels)).containsEntry("status", "success");
            assertThat(level()).isEqualTo(Level.TRACE);
            List<LoggerLevelDto> stored = (List<LoggerLevelDto>) loggerLevelController.getLoggersInfo("WEB")
                    .get("loggerLevels");
            assertThat(stored).hasSameSizeAs(levels).filteredOn(l -> MIGRATION.equals(l.getLoggerName()))
                    .extracting(LoggerLevelDto::getLoggerLevel).containsExactly(LoggerLevelTypes.TRACE);
        } finally {
            assertThat(loggerLevelController.resetLoggers("WEB")).containsEntry("status", "success");
        }
        assertThat(level()).isEqualTo(Level.DEBUG);
    }

    /**
     * Reads the level set on the Logback logger itself, not its effective level, so an unassigned
     * logger would give null rather than an inherited level.
     */
    private static Level level() {
        return ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("com.mivirel.reporting.migrate").getLevel();
    }
}
