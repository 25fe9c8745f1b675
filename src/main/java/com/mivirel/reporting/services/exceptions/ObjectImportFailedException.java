/*
 * Checked exception whose constructors pass a message and an optional cause through to Exception
 * unchanged.
 */
package com.mivirel.reporting.services.exceptions;

public class ObjectImportFailedException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public ObjectImportFailedException(String message) {
		super(message);
	}

	public ObjectImportFailedException(String message, Throwable t) {
		super(message, t);
	}

}
