/*
 * Checked exception carrying a message and optional cause, adding no fields beyond its serial
 * version UID.
 */
package com.mivirel.reporting.services.exceptions;

public class TemplateCodeAlreadyExistException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public TemplateCodeAlreadyExistException(String message) {
		super(message);
	}

	public TemplateCodeAlreadyExistException(String message, Throwable t) {
		super(message, t);
	}
}
