package com.mivirel.reporting.logger.exception;

/**
 * Failure while reading, building or applying the logger levels.
 */
public class LoggerLevelException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoggerLevelException(String message) {
		super(message);
	}

	public LoggerLevelException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
