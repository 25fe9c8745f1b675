package com.mivirel.reporting.collaboration.exception;

/**
 * The Class CollaborationSupportException.
 */
public class CollaborationSupportException extends CollaborationBaseException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new collaboration support exception.
	 *
	 * @param   message
	 *            the message
	 */
	public CollaborationSupportException(String message) {
		// Message only; no cause is handed on.
		super(message);
	}

	/**
	 * Instantiates a new collaboration support exception.
	 *
	 * @param   message
	 *            the message
	 * @param   throwable
	 *            the throwable
	 */
	public CollaborationSupportException(String message, Throwable throwable) {
		// Wraps a lower-level exception, passing it as the cause together with the message.
		super(message, throwable);
	}
}
