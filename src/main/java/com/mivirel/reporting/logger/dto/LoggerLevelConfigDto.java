/*
 * Serializable holder for a logger context type, one package name and audit fields; Lombok
 * generates its accessors, builder and no-argument and all-argument constructors.
 */
package com.mivirel.reporting.logger.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One package of a logger context type (for example "Database Connector Engine").
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoggerLevelConfigDto implements Serializable {

    /**
     * Fixed so serialized copies stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String loggerContextType;
    private String loggerPackageName;
    private Long createdBy;
    private Date createdDate;
    private Long lastModifiedBy;
    private Date lastModifiedDate;
}
