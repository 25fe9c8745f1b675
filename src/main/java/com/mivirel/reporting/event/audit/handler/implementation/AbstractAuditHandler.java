package com.mivirel.reporting.event.audit.handler.implementation;

import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.handler.implementation.jpa.Audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract container class for an EventAuditHandler.
 */
public abstract class AbstractAuditHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractAuditHandler.class);

    /**
     * Null until setAuditLevel is called. In that case handle throws NullPointerException in the
     * switch, unless the action is SYSTEM_PREFS.
     */
    protected AuditLevel auditLevel;

    /**
     * Set the <code>auditLevel</code>.
     *
     * @param auditLevel AuditLevel (containing ALL, PARTIAL, OFF indicators)
     */
    public void setAuditLevel(AuditLevel auditLevel) {
        this.auditLevel = auditLevel;
    }

    /**
     * Handles the given AuditEvent according to the current audit level.
     *
     * @param event an AuditEvent object
     * @return true if completed successfully
     */
    public boolean handle(AuditEvent event) {
        LOGGER.debug("Handling audit event {} with level {}", event.getAction(), auditLevel);

        Audit entity = new Audit(event);

        // SYSTEM_PREFS events are saved whatever the level, even OFF.
        if (event.getAction().equals(AuditActionType.SYSTEM_PREFS)){
            savePartial(entity);
        } else {
            switch (auditLevel) {
                case ALL:
                    saveAudit(entity);
                    break;
                // OFF saves nothing for every action other than SYSTEM_PREFS, yet handle still
                // returns true.
                case OFF:
                    break;
                case PARTIAL:
                    savePartial(entity);
                    break;
                default:
                    // Any other level falls back to a partial save
                    savePartial(entity);
            }
        }

        return true;
    }

    /**
     * Save the AuditEvent entity to the required location.
     *
     * @param entity an AuditEvent entity
     */
    protected abstract void saveAudit(Audit entity);

    /**
     * Clears the extended details before saving, so handlers receive them from handle only at level ALL.
     */
    private void savePartial(Audit event) {
        event.setAuditDetailsExt(null);
        saveAudit(event);
    }

}
