/*
 * Checked exception offering a message constructor and a message-with-cause constructor, with no
 * extra fields.
 */
package com.mivirel.reporting.services.exceptions;

public class DataSourceShutdownException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataSourceShutdownException(String message) {
		super(message);
	}

	public DataSourceShutdownException(String message, Throwable t) {
		super(message, t);
	}
}
