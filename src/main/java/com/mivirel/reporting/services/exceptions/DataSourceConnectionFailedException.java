/*
 * Checked exception with message and message-plus-cause constructors; it keeps nothing beyond what
 * Exception already stores.
 */
package com.mivirel.reporting.services.exceptions;

public class DataSourceConnectionFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataSourceConnectionFailedException(String message) {
		super(message);
	}

	public DataSourceConnectionFailedException(String message, Throwable t) {
		super(message, t);
	}
}
