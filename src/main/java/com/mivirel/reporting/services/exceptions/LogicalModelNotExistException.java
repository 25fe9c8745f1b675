/*
 * Checked exception delegating its message and optional cause to Exception, with no added
 * behavior.
 */
package com.mivirel.reporting.services.exceptions;

public class LogicalModelNotExistException extends Exception  {

	private static final long serialVersionUID = 1L;

	public LogicalModelNotExistException(String message) {
		super(message);
	}

	public LogicalModelNotExistException(String message, Throwable t) {
		super(message, t);
	}
}
