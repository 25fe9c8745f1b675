/*
 * Checked exception taking a message and optional cause; adds no state or behavior beyond
 * Exception.
 */
package com.mivirel.reporting.services.exceptions;

public class BusinessObjectNotExistException extends Exception  {

	private static final long serialVersionUID = 1L;

	public BusinessObjectNotExistException(String message) {
		super(message);
	}

	public BusinessObjectNotExistException(String message, Throwable t) {
		super(message, t);
	}
}
