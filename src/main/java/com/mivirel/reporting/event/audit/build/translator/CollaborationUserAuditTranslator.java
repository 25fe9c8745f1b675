/*
 * Creates an audit event context tied to one collaboration thread by its id, carrying the given
 * action, message and change type, with no list of field changes. prepareContext needs a non-null
 * thread, because it fetches the id on each call. The actor is taken from the inherited field,
 * which the constructor does not assign.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;

public class CollaborationUserAuditTranslator extends AuditTranslator{
	
private CollaborationThread collaborationThread;
private Long objectId;
	
	public CollaborationUserAuditTranslator(final AuditActionType action, final String message,
			final AuditChangeType changeType,final CollaborationThread collaborationThread) {
		this.collaborationThread=collaborationThread;
		this.action=action;
		this.message=message;
		this.changeType=changeType;
	}

	@Override
	public EventContext prepareContext() {
		final AuditEventContext actx = new AuditEventContext();
		// The id is fetched from the thread at this point and cached in objectId before being
		// placed on the context.
		this.objectId=this.collaborationThread.getId();
		actx.setActionType(this.action);
		actx.setActor(this.actor);
		actx.setMessage(this.message);
		actx.setChangeType(this.changeType);
		actx.setObjectId(this.objectId);
		
		return actx;
	}
}
