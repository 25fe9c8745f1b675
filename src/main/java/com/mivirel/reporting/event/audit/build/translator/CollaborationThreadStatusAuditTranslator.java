/*
 * Builds an audit event context for a collaboration thread that records only the thread id
 * alongside the caller's action, message and change type; no change items are attached. The
 * constructor stores the inputs, and prepareContext reads the id from the stored thread, so that
 * thread must be non-null. The actor comes from the inherited field and is not set in the
 * constructor.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;

public class CollaborationThreadStatusAuditTranslator extends AuditTranslator {
	
private CollaborationThread collaborationThread;
private Long objectId;
	
	public CollaborationThreadStatusAuditTranslator(final AuditActionType action, final String message,
			final AuditChangeType changeType,final CollaborationThread collaborationThread) {
		this.collaborationThread=collaborationThread;
		this.action=action;
		this.message=message;
		this.changeType=changeType;
	}

	@Override
	public EventContext prepareContext() {
		final AuditEventContext actx = new AuditEventContext();
		// objectId is overwritten on each call from the thread's current id, so calling
		// prepareContext again after the id changes yields the new id.
		this.objectId=this.collaborationThread.getId();
		actx.setActionType(this.action);
		actx.setActor(this.actor);
		actx.setMessage(this.message);
		actx.setChangeType(this.changeType);
		actx.setObjectId(this.objectId);
		
		return actx;
	}
}
