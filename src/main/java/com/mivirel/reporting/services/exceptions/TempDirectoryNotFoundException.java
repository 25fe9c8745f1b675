/*
 * Checked exception that forwards a message, and an optional cause, to Exception without adding
 * anything.
 */
package com.mivirel.reporting.services.exceptions;

public class TempDirectoryNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public TempDirectoryNotFoundException(String message) {
		super(message);
	}

	public TempDirectoryNotFoundException(String message, Throwable t) {
		super(message, t);
	}
}
