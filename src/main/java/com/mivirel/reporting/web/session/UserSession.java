package com.mivirel.reporting.web.session;

public interface UserSession {

	/**
	 * Get unique identifier of the user in context
	 * @return user identifier
	 */
	long getUserId();

	/**
	 * Get tenant id for the user in context
	 * @return tenant identifier
	 */
	Long getTenantId();

	/**
	 * Get email id of the user in context
	 * @return email id of the user
	 */
	String getEmail();

	/**
	 * Get user name of the user in context
	 * @return user login id of the user
	 */
	String getUserLogin();

	/**
	 * check whether the user belongs to system administrator who has access to all function of the application
	 *
	 * @return true if is system administrator else false
	 */
	boolean isSysadmin();

}
