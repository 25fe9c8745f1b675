package com.mivirel.reporting.collaboration.exception;

/**
 * Base of the collaboration exceptions: a checked exception with an optional int error code.
 */
public class CollaborationBaseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 unless the (message, errorCode) constructor is used.
	 */
	private int code;

	public CollaborationBaseException(String message) {
		super(message);
	}

	public CollaborationBaseException(String message, int errorCode) {
		super(message);
		this.code = errorCode;
	}

	public CollaborationBaseException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public int getCode() {
		return code;
	}
}
