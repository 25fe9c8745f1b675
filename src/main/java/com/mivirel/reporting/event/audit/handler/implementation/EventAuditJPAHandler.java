/*
 * Audit handler that stores each entity it receives with a single AuditRepository.save call. The
 * audit level is applied beforehand by AbstractAuditHandler.handle, which clears the extended
 * details unless it saves at level ALL.
 */
package com.mivirel.reporting.event.audit.handler.implementation;

import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.handler.AuditHandlingType;
import com.mivirel.reporting.event.audit.handler.EventAuditHandler;
import com.mivirel.reporting.event.audit.handler.implementation.jpa.Audit;
import com.mivirel.reporting.event.audit.handler.implementation.jpa.AuditRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles creation of EventAudit entity and persists it to the database via JPA.
 */
@Component(value="auditJPAHandler")
public class EventAuditJPAHandler extends AbstractAuditHandler implements EventAuditHandler<AuditEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventAuditJPAHandler.class);

    @Autowired
    private AuditRepository auditRepository;

    /**
     * Exceptions from save are not caught here or in handle, so they propagate to whoever called
     * handle.
     */
    @Override
    protected void saveAudit(Audit entity) {
        LOGGER.debug("Persisting event to JPA, with action type {}", entity.getAction());
        auditRepository.save(entity);
        LOGGER.trace("Audit entity saved successfully...");
    }

    @Override
    public AuditHandlingType getType() {
        return AuditHandlingType.JPA;
    }

}
