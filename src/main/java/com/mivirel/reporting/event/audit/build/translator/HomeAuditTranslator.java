/*
 * Builds an audit event context for a home-level action with no change items and no numeric object
 * id. The constructor's objInfo string is passed through as the object info, together with the
 * inherited action, actor, message and change type.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;

public class HomeAuditTranslator extends AuditTranslator {

	final String objInfo;
	
	public HomeAuditTranslator(String objInfo, AuditActionType action, String message, AuditChangeType changeType) {
		this.objInfo = objInfo; 
		this.action = action;
		this.message = message;
		this.changeType = changeType;
	}
	@Override
	public EventContext prepareContext() {
		AuditEventContext context = new AuditEventContext();
		context.setActionType(action);
		context.setActor(actor);
		context.setMessage(message);
		context.setChangeType(changeType);
		context.setObjectInfo(objInfo);
		return context;

	}

}
