/*
 * Converts logger level models to DTOs and back by assigning each field from the matching getter,
 * including the created and last modified audit fields, with no other transformation.
 * Single-object methods return null for null input. List methods return null for a null list;
 * otherwise they build a new list of the same size and order by calling the single-object overload
 * per element. As a Spring component it can be injected wherever LoggerLevelMapper is required.
 */
package com.mivirel.reporting.logger.mapper;

import com.mivirel.reporting.logger.dto.LoggerLevelConfigDto;
import com.mivirel.reporting.logger.dto.LoggerLevelDto;
import com.mivirel.reporting.logger.model.LoggerLevel;
import com.mivirel.reporting.logger.model.LoggerLevelConfig;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class LoggerLevelMapperImpl implements LoggerLevelMapper {
    @Override
    public LoggerLevelConfigDto modelToDto(LoggerLevelConfig loggerLevelConfig) {
        if ( loggerLevelConfig == null ) {
            return null;
        }

        LoggerLevelConfigDto loggerLevelConfigDto = new LoggerLevelConfigDto();

        loggerLevelConfigDto.setId( loggerLevelConfig.getId() );
        loggerLevelConfigDto.setLoggerContextType( loggerLevelConfig.getLoggerContextType() );
        loggerLevelConfigDto.setLoggerPackageName( loggerLevelConfig.getLoggerPackageName() );
        loggerLevelConfigDto.setCreatedBy( loggerLevelConfig.getCreatedBy() );
        loggerLevelConfigDto.setCreatedDate( loggerLevelConfig.getCreatedDate() );
        loggerLevelConfigDto.setLastModifiedBy( loggerLevelConfig.getLastModifiedBy() );
        loggerLevelConfigDto.setLastModifiedDate( loggerLevelConfig.getLastModifiedDate() );

        return loggerLevelConfigDto;
    }

    @Override
    public LoggerLevelConfig dtoToModel(LoggerLevelConfigDto loggerLevelConfigDto) {
        if ( loggerLevelConfigDto == null ) {
            return null;
        }

        LoggerLevelConfig loggerLevelConfig = new LoggerLevelConfig();

        loggerLevelConfig.setCreatedBy( loggerLevelConfigDto.getCreatedBy() );
        loggerLevelConfig.setCreatedDate( loggerLevelConfigDto.getCreatedDate() );
        loggerLevelConfig.setLastModifiedBy( loggerLevelConfigDto.getLastModifiedBy() );
        loggerLevelConfig.setLastModifiedDate( loggerLevelConfigDto.getLastModifiedDate() );
        loggerLevelConfig.setId( loggerLevelConfigDto.getId() );
        loggerLevelConfig.setLoggerContextType( loggerLevelConfigDto.getLoggerContextType() );
        loggerLevelConfig.setLoggerPackageName( loggerLevelConfigDto.getLoggerPackageName() );

        return loggerLevelConfig;
    }

    @Override
    public List<LoggerLevelConfigDto> modelListToDtoList(List<LoggerLevelConfig> levelConfigs) {
        if ( levelConfigs == null ) {
            return null;
        }

        // Sized up front to the input count. Each element, including a null one, adds exactly one
        // entry, so [a, null, b] becomes [dtoA, null, dtoB].
        List<LoggerLevelConfigDto> list = new ArrayList<LoggerLevelConfigDto>( levelConfigs.size() );
        for ( LoggerLevelConfig loggerLevelConfig : levelConfigs ) {
            // Resolves to the LoggerLevelConfig overload because the loop variable's declared type
            // selects it at compile time.
            list.add( modelToDto( loggerLevelConfig ) );
        }

        return list;
    }

    @Override
    public List<LoggerLevelConfig> dtoListToModelList(List<LoggerLevelConfigDto> dtos) {
        if ( dtos == null ) {
            return null;
        }

        // Same pattern as modelListToDtoList in the other direction; a null element maps to a null
        // entry.
        List<LoggerLevelConfig> list = new ArrayList<LoggerLevelConfig>( dtos.size() );
        for ( LoggerLevelConfigDto loggerLevelConfigDto : dtos ) {
            list.add( dtoToModel( loggerLevelConfigDto ) );
        }

        return list;
    }

    @Override
    public LoggerLevelDto modelToDto(LoggerLevel loggerLevel) {
        if ( loggerLevel == null ) {
            return null;
        }

        LoggerLevelDto loggerLevelDto = new LoggerLevelDto();

        loggerLevelDto.setId( loggerLevel.getId() );
        loggerLevelDto.setLoggerName( loggerLevel.getLoggerName() );
        loggerLevelDto.setLoggerLevel( loggerLevel.getLoggerLevel() );
        loggerLevelDto.setNodeType( loggerLevel.getNodeType() );
        loggerLevelDto.setCreatedBy( loggerLevel.getCreatedBy() );
        loggerLevelDto.setCreatedDate( loggerLevel.getCreatedDate() );
        loggerLevelDto.setLastModifiedBy( loggerLevel.getLastModifiedBy() );
        loggerLevelDto.setLastModifiedDate( loggerLevel.getLastModifiedDate() );

        return loggerLevelDto;
    }

    @Override
    public LoggerLevel dtoToModel(LoggerLevelDto loggerLevelDto) {
        if ( loggerLevelDto == null ) {
            return null;
        }

        LoggerLevel loggerLevel = new LoggerLevel();

        loggerLevel.setCreatedBy( loggerLevelDto.getCreatedBy() );
        loggerLevel.setCreatedDate( loggerLevelDto.getCreatedDate() );
        loggerLevel.setLastModifiedBy( loggerLevelDto.getLastModifiedBy() );
        loggerLevel.setLastModifiedDate( loggerLevelDto.getLastModifiedDate() );
        loggerLevel.setId( loggerLevelDto.getId() );
        loggerLevel.setLoggerName( loggerLevelDto.getLoggerName() );
        loggerLevel.setLoggerLevel( loggerLevelDto.getLoggerLevel() );
        loggerLevel.setNodeType( loggerLevelDto.getNodeType() );

        return loggerLevel;
    }

    @Override
    public List<LoggerLevelDto> loggerLevelListToLoggerLevelDtoList(List<LoggerLevel> levels) {
        if ( levels == null ) {
            return null;
        }

        // One entry per input element, in input order; an empty input list gives an empty,
        // non-null list.
        List<LoggerLevelDto> list = new ArrayList<LoggerLevelDto>( levels.size() );
        for ( LoggerLevel loggerLevel : levels ) {
            list.add( modelToDto( loggerLevel ) );
        }

        return list;
    }

    @Override
    public List<LoggerLevel> loggerLevelDtoListToLoggerLevelList(List<LoggerLevelDto> dtos) {
        if ( dtos == null ) {
            return null;
        }

        // Mirrors loggerLevelListToLoggerLevelDtoList, sending each element through the
        // LoggerLevel overload of dtoToModel.
        List<LoggerLevel> list = new ArrayList<LoggerLevel>( dtos.size() );
        for ( LoggerLevelDto loggerLevelDto : dtos ) {
            list.add( dtoToModel( loggerLevelDto ) );
        }

        return list;
    }
}
