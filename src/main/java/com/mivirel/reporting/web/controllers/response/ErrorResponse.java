package com.mivirel.reporting.web.controllers.response;

import java.io.Serializable;

/**
 * JSON body of a licence check answer: a code (200, or 600 to 603 for the licence failures) and a
 * message.
 */
public class ErrorResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int code;
	private final String message;

	public ErrorResponse(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
