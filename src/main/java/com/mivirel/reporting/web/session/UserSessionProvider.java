/*
 * Contract for obtaining a user session by username and tenant id.
 */
package com.mivirel.reporting.web.session;

public interface UserSessionProvider {

	UserSession getSession(final String username, long tenantId);
}
