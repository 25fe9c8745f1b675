package com.mivirel.reporting.event.audit.handler;

import com.mivirel.reporting.event.EventHandler;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.handler.implementation.AuditLevel;

/**
 * Interface for an object which will handle AuditEvent objects.
 */
public interface EventAuditHandler<T extends AuditEvent> extends EventHandler<T> {
	
	/**
	 * Re-declared with the audit event type T. The handlers shown inherit
	 * AbstractAuditHandler.handle, which returns true.
	 */
	@Override
	public boolean handle(T event);
	
	/**
	 * Returns the AuditHandlingType implemented by this component.
	 * @return the AuditHandlingType type implemented by this component
	 */
	public AuditHandlingType getType();
	
	/**
	 * Sets the AuditLevel of this component.
	 * @param auditLevel the AuditLevel to be set
	 */
	public void setAuditLevel(AuditLevel auditLevel);
}
