/*
 * Subclass of OrbitCustomException, hence checked, that forwards a message and optional cause
 * without adding state.
 */
package com.mivirel.reporting.services.exceptions;

public class MetaObjectNotFoundException extends OrbitCustomException {
	
	private static final long serialVersionUID = 1L;

	public MetaObjectNotFoundException(String message) {
		super(message);
	}

	public MetaObjectNotFoundException(String message, Throwable t) {
		super(message, t);
	}
}
