/*
 * Checked exception with message-only and message-plus-cause constructors, both delegating
 * directly to Exception with nothing added.
 */
package com.mivirel.reporting.services.exceptions;

/**
 * Exception class to handle <code>stagingDB</code> option.
 * 
 */
public class NoStagingDBException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoStagingDBException(String message) {
		super(message);
	}

	public NoStagingDBException(String message, Throwable t) {
		super(message, t);
	}

}
