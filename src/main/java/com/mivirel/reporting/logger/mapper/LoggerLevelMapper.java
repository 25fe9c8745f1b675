/*
 * Declares conversions between the LoggerLevelConfig and LoggerLevel models and their DTOs, singly
 * and as lists. modelToDto and dtoToModel are each overloaded for both types, so the argument's
 * static type picks which mapping runs.
 */
package com.mivirel.reporting.logger.mapper;

import com.mivirel.reporting.logger.dto.LoggerLevelConfigDto;
import com.mivirel.reporting.logger.dto.LoggerLevelDto;
import com.mivirel.reporting.logger.model.LoggerLevel;
import com.mivirel.reporting.logger.model.LoggerLevelConfig;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper
public interface LoggerLevelMapper {

    LoggerLevelConfigDto modelToDto(LoggerLevelConfig model);

    LoggerLevelConfig dtoToModel(LoggerLevelConfigDto dto);

    List<LoggerLevelConfigDto> modelListToDtoList (List<LoggerLevelConfig> models);

    List<LoggerLevelConfig> dtoListToModelList (List<LoggerLevelConfigDto> dtos);

    LoggerLevelDto modelToDto(LoggerLevel model);

    LoggerLevel dtoToModel(LoggerLevelDto loggerLevelDto);

    List<LoggerLevelDto> loggerLevelListToLoggerLevelDtoList (List<LoggerLevel> models);

    List<LoggerLevel> loggerLevelDtoListToLoggerLevelList (List<LoggerLevelDto> dtos);
}
