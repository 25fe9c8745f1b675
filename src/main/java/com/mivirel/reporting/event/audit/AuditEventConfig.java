/*
 * Holds the audit handler type for an event, JPA by default; AuditEventListener passes it to the
 * handler factory.
 */
package com.mivirel.reporting.event.audit;

import com.mivirel.reporting.event.audit.handler.AuditHandlingType;

public class AuditEventConfig {

    private AuditHandlingType handlerType = AuditHandlingType.JPA;

    public AuditHandlingType getHandlerType() {
	return handlerType;
    }

    public void setHandlerType(AuditHandlingType handlerType) {
	this.handlerType = handlerType;
    }

}
