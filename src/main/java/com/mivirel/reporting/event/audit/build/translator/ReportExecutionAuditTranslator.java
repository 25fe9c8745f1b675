/*
 * Builds an audit context for a report run. The report id passed to the constructor becomes the
 * object id, and the context also carries the base-class action, actor, message and change type.
 * No change list is set on this context.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;

public class ReportExecutionAuditTranslator extends AuditTranslator {

    private Long reportId;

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

    /**
     * The id is supplied up front, so prepareContext has no side effects and can be called in any
     * order.
     */
    public ReportExecutionAuditTranslator(Long reportId, AuditActionType action, String message, AuditChangeType changeType){
        this.reportId = reportId;
        this.action = action;
        this.message = message;
        this.changeType = changeType;
    }
}
