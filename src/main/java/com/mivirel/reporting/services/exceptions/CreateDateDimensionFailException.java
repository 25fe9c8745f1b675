/*
 * Checked exception built from a message, optionally with a cause, and otherwise identical to
 * plain Exception.
 */
package com.mivirel.reporting.services.exceptions;

public class CreateDateDimensionFailException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public CreateDateDimensionFailException(String message) {
		super(message);
	}

	public CreateDateDimensionFailException(String message, Throwable t) {
		super(message, t);
	}

}
