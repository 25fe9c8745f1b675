/*
 * Checked exception that stores a message and optional cause through Exception and defines nothing
 * more.
 */
package com.mivirel.reporting.services.exceptions;

public class LicenseExpiredException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseExpiredException(String message) {
		super(message);
	}

	public LicenseExpiredException(String message, Throwable t) {
		super(message, t);
	}
}
