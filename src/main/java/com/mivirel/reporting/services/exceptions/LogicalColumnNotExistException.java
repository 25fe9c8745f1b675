/*
 * Checked exception carrying a message and optional cause, with no fields beyond the serial
 * version UID.
 */
package com.mivirel.reporting.services.exceptions;

public class LogicalColumnNotExistException extends Exception  {

	private static final long serialVersionUID = 1L;

	public LogicalColumnNotExistException(String message) {
		super(message);
	}

	public LogicalColumnNotExistException(String message, Throwable t) {
		super(message, t);
	}
}
