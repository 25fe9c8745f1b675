/*
 * Produces an audit event context that identifies a collaboration thread by id and carries the
 * caller's action, message and change type, with no list of changed fields. The thread passed to
 * the constructor must be non-null, since prepareContext reads its id. The actor comes from the
 * inherited field, which this constructor leaves unset.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;

public class CollaborationThreadPostStatusAuditTranslator extends AuditTranslator {
	
private CollaborationThread collaborationThread;
private Long objectId;
	
	public CollaborationThreadPostStatusAuditTranslator(AuditActionType action, String message,
			AuditChangeType changeType,CollaborationThread collaborationThread) {
		this.collaborationThread=collaborationThread;
		this.action=action;
		this.message=message;
		this.changeType=changeType;
	}

	@Override
	public EventContext prepareContext() {
		AuditEventContext actx = new AuditEventContext();
		// The id is read when the context is built, not when the translator is created, so it
		// reflects the thread's id at that moment.
		this.objectId=this.collaborationThread.getId();
		actx.setActionType(this.action);
		actx.setActor(this.actor);
		actx.setMessage(this.message);
		actx.setChangeType(this.changeType);
		actx.setObjectId(objectId);
		
		return actx;
	}
}
