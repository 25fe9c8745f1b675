package com.mivirel.reporting.collaboration.exception;

/**
 * The Class CollaborationException.
 */
public class CollaborationException extends CollaborationBaseException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new collaboration exception.
	 *
	 * @param   message
	 *            the message
	 */
	public CollaborationException(String message) {
		// Message only; no cause is passed to the base class.
		super(message);
	}

	/**
	 * Instantiates a new collaboration exception.
	 *
	 * @param   message
	 *            the message
	 * @param   throwable
	 *            the throwable
	 */
	public CollaborationException(String message, Throwable throwable) {
		// Wraps a caught exception; message and cause both go to the base class.
		super(message, throwable);
	}
}
