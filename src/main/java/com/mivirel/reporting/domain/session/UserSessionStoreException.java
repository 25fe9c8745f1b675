package com.mivirel.reporting.domain.session;

/**
 * Raised when the user session store cannot save, read or change a session.
 */
public class UserSessionStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserSessionStoreException(String message) {
		super(message);
	}

	public UserSessionStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
