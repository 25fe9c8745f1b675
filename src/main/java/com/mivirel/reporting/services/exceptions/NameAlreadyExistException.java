/*
 * Checked exception taking a message, optionally with a cause, and otherwise behaving exactly like
 * Exception.
 */
package com.mivirel.reporting.services.exceptions;

public class NameAlreadyExistException extends Exception {

	private static final long serialVersionUID = 1L;
	
	
	public NameAlreadyExistException(String message) {
		super(message);
	}

	public NameAlreadyExistException(String message, Throwable t) {
		super(message, t);
	}
}
