/*
 * Checked annotation exception that only delegates to CollaborationBaseException. No constructor
 * here passes an error code, so getCode returns 0.
 */
package com.mivirel.reporting.collaboration.exception;

/**
 * The Class AnnotationException.
 */
public class AnnotationException extends CollaborationBaseException {

	private static final long serialVersionUID = 1L;

	public AnnotationException(String message) {
		super(message);
	}

	public AnnotationException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
