/*
 * Five log levels from ERROR to TRACE; values() returns them to clients in this order.
 */
package com.mivirel.reporting.logger.enums;

public enum LoggerLevelTypes {
    ERROR,WARN,INFO,DEBUG,TRACE;
}
