/*
 * Builds an audit event context for link generation on a report. It carries the inherited action,
 * actor, message and change type, uses the constructor's report id as the object id, and has no
 * field-level change items.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;

public class GenerateLinksAuditTranslator extends AuditTranslator {

	final Long reportId;

	public GenerateLinksAuditTranslator(Long reportId, AuditActionType action, String message, AuditChangeType changeType) {
		this.reportId = reportId;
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
		context.setObjectId(reportId);
		return context;

	}
}
