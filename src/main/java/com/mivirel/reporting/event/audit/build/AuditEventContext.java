/*
 * Gathers the facts of one audit change into a mutable holder with no logic of its own: each
 * setter stores the reference given and each getter returns it unchanged. No field has a default,
 * so anything not set, including the changes list, reads back as null. The list is held as given
 * rather than copied, so later changes by whoever set it show through here.
 */
package com.mivirel.reporting.event.audit.build;

import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEventConfig;

import java.util.List;

/**
 * What an audit translator prepares from a change: action, change type, actor, message, the
 * object and its change items. AuditEventBuilder(EventContext) turns it into an AuditEvent.
 */
public class AuditEventContext implements EventContext {
    private AuditActionType actionType;
    private AuditChangeType changeType;
    private String actor;
    private String message;
    /**
     * A boxed Long: null when never set, so unboxing it without a check throws.
     */
    private Long objectId;
    private String objectInfo;
    private AuditEventConfig config;
    /**
     * Null until setChanges is called; code that reads it must handle null as well as an empty
     * list.
     */
    private List<AuditEventContextChangeItem> changes;

    public AuditActionType getActionType() {
        return actionType;
    }

    public void setActionType(AuditActionType actionType) {
        this.actionType = actionType;
    }

    public AuditChangeType getChangeType() {
        return changeType;
    }

    public void setChangeType(AuditChangeType changeType) {
        this.changeType = changeType;
    }

    public String getActor() {
        return actor;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public String getObjectInfo() {
        return objectInfo;
    }

    public void setObjectInfo(String objectInfo) {
        this.objectInfo = objectInfo;
    }

    public AuditEventConfig getConfig() {
        return config;
    }

    public void setConfig(AuditEventConfig config) {
        this.config = config;
    }

    public List<AuditEventContextChangeItem> getChanges() {
        return changes;
    }

    public void setChanges(List<AuditEventContextChangeItem> changes) {
        this.changes = changes;
    }
}
