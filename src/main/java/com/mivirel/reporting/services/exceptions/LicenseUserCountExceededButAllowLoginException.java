/*
 * Checked exception holding a message and optional cause; because it extends Exception, callers
 * must catch or declare it.
 */
package com.mivirel.reporting.services.exceptions;

public class LicenseUserCountExceededButAllowLoginException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseUserCountExceededButAllowLoginException(String message) {
		super(message);
	}

	public LicenseUserCountExceededButAllowLoginException(String message, Throwable t) {
		super(message, t);
	}
}
