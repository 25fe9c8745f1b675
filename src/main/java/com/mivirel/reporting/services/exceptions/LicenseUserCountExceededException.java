/*
 * Checked exception whose two constructors forward a message, and optionally a cause, to Exception
 * unchanged.
 */
package com.mivirel.reporting.services.exceptions;

public class LicenseUserCountExceededException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseUserCountExceededException(String message) {
		super(message);
	}

	public LicenseUserCountExceededException(String message, Throwable t) {
		super(message, t);
	}
}
