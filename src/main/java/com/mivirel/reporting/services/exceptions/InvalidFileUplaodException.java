/*
 * Checked exception that passes its message, and a cause when given, straight to Exception.
 */
package com.mivirel.reporting.services.exceptions;

public class InvalidFileUplaodException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidFileUplaodException(String message) {
		super(message);
	}

	public InvalidFileUplaodException(String message, Throwable t) {
		super(message, t);
	}
}
