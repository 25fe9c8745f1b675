/*
 * Produces an audit context for a node status event that carries the base-class action, actor,
 * message and change type, with an empty change list. objectId is never assigned in this class, so
 * the context's object id stays null.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;

public class OrbitNodeStatusTranslator extends AuditTranslator {

    private Long objectId;

    public OrbitNodeStatusTranslator(AuditActionType action, AuditChangeType changeType, String message){
        this.action = action;
        this.changeType = changeType;
        this.message = message;
    }

    @Override
    public EventContext prepareContext(){
        AuditEventContext context = new AuditEventContext();
        context.setChanges(getNodeChanges());

        context.setActionType(action);
        context.setActor(actor);
        context.setMessage(message);
        context.setChangeType(changeType);
        context.setObjectId(objectId);
        return context;
    }

    /**
     * Returns a fresh empty list on every call; this event kind carries no per-field change items.
     */
    private List<AuditEventContextChangeItem> getNodeChanges(){
        return new ArrayList<>();
    }
}
