/*
 * Read-only view of an audit event's actor, action, time, process, thread, IP, message, detail and
 * handler config, implemented by AuditEvent.
 */
package com.mivirel.reporting.event.audit;

import java.util.Date;

public interface IAuditEvent {
    public String getActor();
    public AuditActionType getAction();
    public Date getDate();
    public Long getProcessId();
    public String getThreadName();
    public String getActorIp();
    public String getMessage();
    public AuditDetail getAuditDetail();
    public AuditEventConfig getConfig();
}
