/*
 * Spring application event carrying the tenant whose registration has finished. The tenant is both
 * the event source and a typed field, so listeners read it through getTenant without a cast.
 */
package com.mivirel.reporting.web.controllers.registration;

import com.mivirel.reporting.domain.security.Tenant;

import org.springframework.context.ApplicationEvent;

/**
 * Raised when a tenant's registration completes; RegistrationListener handles it.
 */
public class OnRegistrationCompleteEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final Tenant tenant;

	public OnRegistrationCompleteEvent(Tenant tenant) {
		// EventObject rejects a null source with IllegalArgumentException, so every event has a
		// tenant.
		super(tenant);
		this.tenant = tenant;
	}

	public Tenant getTenant() {
		return tenant;
	}
}
