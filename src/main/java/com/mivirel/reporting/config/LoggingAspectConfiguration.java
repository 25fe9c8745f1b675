/*
 * Supplies a new LoggingAspect instance from its loggingAspect factory method.
 */
package com.mivirel.reporting.config;

import com.mivirel.reporting.aop.logging.LoggingAspect;

public class LoggingAspectConfiguration {

    public LoggingAspect loggingAspect() {
        return new LoggingAspect();
    }
}
