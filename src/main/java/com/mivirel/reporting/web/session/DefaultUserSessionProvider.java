/*
 * Spring service that, given a username and tenant id, logs the request and has
 * SecurityContextProvider initialize that user's security.
 */
package com.mivirel.reporting.web.session;

import com.mivirel.reporting.security.SecurityContextProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class DefaultUserSessionProvider implements UserSessionProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultUserSessionProvider.class);

	@Autowired
	private SecurityContextProvider securityContextProvider;


	/**
	 * Switches Spring Security's static holder to inheritable thread-local mode, so threads
	 * started after a context is set begin with the parent thread's context; the setting applies
	 * process-wide.
	 */
	public DefaultUserSessionProvider() {
		SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);
	}

	@Override
	public UserSession getSession(final String username, long tenantId)
	{
		LOGGER.info("Initializing user secuirty for the user=>{} from tenant=>{}", username, tenantId);
		securityContextProvider.initializeOrbitUserSecurity(username, tenantId);

		return null;
	}
}
