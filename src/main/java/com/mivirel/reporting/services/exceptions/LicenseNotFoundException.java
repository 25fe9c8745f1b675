package com.mivirel.reporting.services.exceptions;

/**
 * No licence exists for the domain (licence check code 600).
 */
public class LicenseNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseNotFoundException(String message) {
		super(message);
	}

	public LicenseNotFoundException(String message, Throwable t) {
		super(message, t);
	}
}
