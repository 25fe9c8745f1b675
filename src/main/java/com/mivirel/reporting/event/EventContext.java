package com.mivirel.reporting.event;

/**
 * What an EventTranslator prepares and an EventBuilder turns into an Event; the audit flavour is
 * AuditEventContext.
 */
public interface EventContext {
}
