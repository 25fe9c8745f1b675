package com.mivirel.reporting.event.audit.handler.implementation;

/**
 * Represents the level of auditing applied by the audit handlers.
 */
public enum AuditLevel {

    /**
     * Switched on by AbstractAuditHandler.handle, where only OFF suppresses saving.
     */
    ALL,
    PARTIAL,
    OFF

}
