package com.mivirel.reporting.logger.dto;

import com.mivirel.reporting.logger.enums.LoggerLevelTypes;
import com.mivirel.reporting.node.registry.OrbitNodeType;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The level of one logger context (loggerName) on a node type, as the client edits it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoggerLevelDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String loggerName;
    private LoggerLevelTypes loggerLevel;
    private OrbitNodeType nodeType;
    private Long createdBy;
    private Date createdDate;
    private Long lastModifiedBy;
    private Date lastModifiedDate;
}
