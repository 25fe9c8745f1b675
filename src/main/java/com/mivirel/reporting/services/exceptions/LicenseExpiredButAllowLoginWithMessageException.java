/*
 * Checked exception with two constructors, message alone or message with cause; both simply
 * delegate to Exception, adding nothing else.
 */
package com.mivirel.reporting.services.exceptions;

public class LicenseExpiredButAllowLoginWithMessageException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseExpiredButAllowLoginWithMessageException(String message) {
		super(message);
	}

	public LicenseExpiredButAllowLoginWithMessageException(String message, Throwable t) {
		super(message, t);
	}
}
