/*
 * Handles each OnRegistrationCompleteEvent as a Spring component by reading the event's tenant and
 * logging that tenant's admin email at debug level; it does nothing else.
 */
package com.mivirel.reporting.web.controllers.registration;

import com.mivirel.reporting.domain.security.Tenant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class RegistrationListener implements ApplicationListener<OnRegistrationCompleteEvent> {

	private static final Logger logger = LoggerFactory.getLogger(RegistrationListener.class);

	@Override
	public void onApplicationEvent(OnRegistrationCompleteEvent event) {
		confirmRegistration(event);
	}

	private void confirmRegistration(OnRegistrationCompleteEvent event) {

		Tenant tenant = event.getTenant();
		logger.debug("in confirmRegistration {}", tenant.getAdminEmail());
	}

}
