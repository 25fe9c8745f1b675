/*
 * Copies the action, actor, message and change type of an authentication audit into an
 * AuditEventContext with no change items.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;

public class AuthnticationContextTranslator extends AuditTranslator {

    @Override
    public EventContext prepareContext() {
        AuditEventContext context = new AuditEventContext();
        context.setActionType(action);
        context.setActor(actor);
        context.setMessage(message);
        context.setChangeType(changeType);
        return context;
    }

    /**
     * actor is set after the three-argument constructor, which leaves it null; a null actor lets
     * AuditEventBuilder fall back to the MDC username.
     */
    public AuthnticationContextTranslator(AuditActionType action, AuditChangeType changeType, String actor, String message) {
        this(action, changeType,  message);
        this.actor = actor;
    }
    
    public AuthnticationContextTranslator(AuditActionType action, AuditChangeType changeType, String message)
    {
        this.action = action; 
        this.message = message;
        this.changeType = changeType;
    }

}
