/*
 * Audit handler that records each entity it receives as an INFO log line, using the entity's
 * string form, after AbstractAuditHandler.handle has applied the audit level.
 */
package com.mivirel.reporting.event.audit.handler.implementation;

import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.handler.AuditHandlingType;
import com.mivirel.reporting.event.audit.handler.EventAuditHandler;
import com.mivirel.reporting.event.audit.handler.implementation.jpa.Audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles audit entities by writing them to the application log.
 */
@Component(value="auditFileHandler")
public class EventAuditFileHandler extends AbstractAuditHandler implements EventAuditHandler<AuditEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventAuditFileHandler.class);

    /**
     * Writes nothing except the two log lines; the factory selects this handler when asked for
     * type FILE.
     */
    @Override
    public void saveAudit(Audit event) {
        LOGGER.info("Orbit business audit event occurred - {}", event);
        LOGGER.trace("Audit handler recieved a audit to file");
    }

    @Override
    public AuditHandlingType getType() {
        return AuditHandlingType.FILE;
    }

}
