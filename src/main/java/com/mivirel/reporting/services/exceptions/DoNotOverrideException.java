/*
 * Checked exception carrying only a message and, optionally, a cause; no behavior is added.
 */
package com.mivirel.reporting.services.exceptions;

public class DoNotOverrideException extends Exception {

	private static final long serialVersionUID = 1L;

	public DoNotOverrideException(String message) {
		super(message);
	}

	public DoNotOverrideException(String message, Throwable t) {
		super(message, t);
	}
}
