package com.mivirel.reporting.logger.exception;

/**
 * Failure while resetting (replacing) the stored logger levels. It is a LoggerLevelException, so
 * callers that catch that one catch this too.
 */
public class LoggerLevelResetException extends LoggerLevelException {

	private static final long serialVersionUID = 1L;

	public LoggerLevelResetException(String message) {
		super(message);
	}

	public LoggerLevelResetException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
