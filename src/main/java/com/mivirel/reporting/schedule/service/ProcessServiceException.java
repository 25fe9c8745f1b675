/*
 * Checked exception that wraps a cause, with or without a message.
 */
package com.mivirel.reporting.schedule.service;

public class ProcessServiceException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public ProcessServiceException(Exception e) {
	        super(e);
	}
	
	public ProcessServiceException(String message, Throwable t) {
		super(message, t);
	}
}
