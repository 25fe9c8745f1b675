/*
 * Checked exception raised when a report access request or its token is rejected, with an optional
 * message and cause.
 */
package com.mivirel.reporting.web.reporting;

/**
 * Report access exception
 * 
 *
 */
public class ReportAccessException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReportAccessException() {

	}

	public ReportAccessException(final String message) {
		super(message);
	}

	public ReportAccessException(final String message, final Exception e) {
		super(message, e);
	}

}
