/*
 * Checked exception extending OrbitCustomException, passing message and optional cause through
 * without adding any state.
 */
package com.mivirel.reporting.services.exceptions;

public class InvalidQueryException extends OrbitCustomException {
	
	private static final long serialVersionUID = 1L;

	public InvalidQueryException(String message) {
		super(message);
	}

	public InvalidQueryException(String message, Throwable t) {
		super(message, t);
	}
}
