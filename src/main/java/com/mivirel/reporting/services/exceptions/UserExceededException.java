/*
 * Checked exception with no-arg, message and message-plus-cause constructors, all delegating to
 * Exception unchanged.
 */
package com.mivirel.reporting.services.exceptions;

public class UserExceededException extends Exception {
	private static final long serialVersionUID = 1L;

	public UserExceededException() {
	}

	public UserExceededException(String message) {
		super(message);
	}

	public UserExceededException(String message, Throwable t) {
		super(message, t);
	}
}
