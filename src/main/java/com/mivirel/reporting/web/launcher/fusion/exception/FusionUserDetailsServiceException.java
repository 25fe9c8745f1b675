package com.mivirel.reporting.web.launcher.fusion.exception;

/**
 * Failure while reading a user from the Oracle Fusion user services or starting its session.
 */
public class FusionUserDetailsServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public FusionUserDetailsServiceException(String message) {
		super(message);
	}

	public FusionUserDetailsServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
