/*
 * Error body holding a creation time, a message and a debug message. The timestamp is fixed when
 * the object is built, and the debug message starts as the exception's localized message.
 */
package com.mivirel.reporting.web.exception;

import java.util.Date;

/**
 * JSON body that RestExceptionHandler returns for a rejected request.
 */
public class ApiError {

	private final Date timestamp = new Date();
	private final String message;
	private String debugMessage;

	public ApiError(String message, Throwable ex) {
		this.message = message;
		// A null exception throws NullPointerException here, so callers must always pass the
		// cause.
		this.debugMessage = ex.getLocalizedMessage();
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getMessage() {
		return message;
	}

	public String getDebugMessage() {
		return debugMessage;
	}

	public void setDebugMessage(String debugMessage) {
		this.debugMessage = debugMessage;
	}
}
