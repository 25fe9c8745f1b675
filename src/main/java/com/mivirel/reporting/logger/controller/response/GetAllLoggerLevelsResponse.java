/*
 * Carries the logger level list and the array of selectable levels. Lombok adds accessors and a
 * builder, and the package-private all-args constructor leaves the builder as the way other
 * packages create it.
 */
package com.mivirel.reporting.logger.controller.response;

import com.mivirel.reporting.logger.dto.LoggerLevelDto;
import com.mivirel.reporting.logger.enums.LoggerLevelTypes;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor(access = lombok.AccessLevel.PACKAGE)
public class GetAllLoggerLevelsResponse implements Serializable {

    private static final long serialVersionUID=1L;

    private List<LoggerLevelDto> loggerLevels;
    private LoggerLevelTypes[] loggerLevelTypes;
}
