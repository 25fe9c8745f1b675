package com.mivirel.reporting.collaboration.exception;

/**
 * The Class CollaborationUserException.
 */
public class CollaborationUserException extends CollaborationBaseException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new collaboration user exception.
	 *
	 * @param   message
	 *            the message
	 */
	public CollaborationUserException(String message) {
		// Message only, for user failures with no underlying exception.
		super(message);

	}
	/**
	 * Instantiates a new collaboration user exception.
	 *
	 * @param   message
	 *            the message
	 * @param   throwable
	 *            the throwable
	 */
	public CollaborationUserException(String message, Throwable throwable) {
		// Use when wrapping a caught exception so its cause is kept.
		super(message, throwable);
	}
}
