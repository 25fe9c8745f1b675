/*
 * Audit event carrying the action and change type, the process, object, thread and client details,
 * extra detail records and a handler config. The long constructor first chains to the short one,
 * which passes the actor, the current time and the message to Event's constructor, then copies the
 * remaining arguments.
 */
package com.mivirel.reporting.event.audit;

import com.mivirel.reporting.event.Event;

import java.util.Date;
import java.util.List;

public class AuditEvent extends Event implements IAuditEvent {

    private AuditActionType action;
    private AuditChangeType changeType;
    private Long processId;
    private Long objectId;
    private String objectInfo;
    private String threadName;
    private String actorIp;
    private String actorAgent;
    /**
     * The default config uses JPA, but the long constructor replaces it with its argument;
     * AuditEventListener dereferences getConfig() without a null check, so that argument must not
     * be null.
     */
    private AuditEventConfig config = new AuditEventConfig();
    private AuditDetail auditDetail;
    private List<AuditExtDetail> auditExtDetails;

    public AuditEvent(AuditActionType action, AuditChangeType changeType, String actor, 
			    Long processId, Long objectId, String objectInfo, String threadName, String actorIp, 
					    String actorAgent, String message, AuditEventConfig config, AuditDetail auditDetail, List<AuditExtDetail> auditExtDetails) {
	// Delegating first means the time is stamped before the other fields are assigned.
	this(action, actor, message);
	this.config = config;
	this.changeType = changeType;
	this.processId = processId;
	this.objectId = objectId;
	this.objectInfo = objectInfo;
	this.threadName = threadName;
	this.actorIp = actorIp;
	this.actorAgent = actorAgent;
	this.auditDetail = auditDetail;
	this.auditExtDetails = auditExtDetails;
    }

    /**
     * The time comes from new Date() when the event is created, not when the async listener
     * handles it.
     */
    public AuditEvent(AuditActionType action, String actor, String message) {
	super(actor, new Date(), message);
	this.action = action;
    }
	
    @Override
    public AuditActionType getAction() {
	return action;
    }

    @Override
    public Long getProcessId() {
	return processId;
    }

    @Override
    public String getThreadName() {
	return threadName;
    }

    @Override
    public String getActorIp() {
	return actorIp;
    }

    @Override
    public AuditEventConfig getConfig() {
	return config;
    }
	
    @Override
    public AuditDetail getAuditDetail() {
	return auditDetail;
    }
	
    public Long getObjectId() {
	return objectId;
    }

    public String getObjectInfo() {
	return objectInfo;
    }
	
    public String getActorAgent() {
	return actorAgent;
    }

    public List<AuditExtDetail> getAuditExtDetails() { return auditExtDetails; }

    public AuditChangeType getChangeType() {
	return changeType;
    }

    /**
     * The only setter, so changeType is the one field that can change after construction.
     */
    public void setChangeType(AuditChangeType changeType) {
	this.changeType = changeType;
    }
}
