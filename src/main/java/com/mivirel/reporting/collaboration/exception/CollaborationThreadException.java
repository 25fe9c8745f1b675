package com.mivirel.reporting.collaboration.exception;

/**
 * The Class CollaborationThreadException.
 */
public class CollaborationThreadException extends CollaborationBaseException {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new collaboration thread exception.
	 *
	 * @param   message
	 *            the message
	 */
	public CollaborationThreadException(String message) {
		// Message only; no cause or error code.
		super(message);
	}

	/**
	 * The only constructor among these exceptions that hands an int error code to the base class.
	 */
	public CollaborationThreadException(String message, int errorCode) {
		super(message, errorCode);
	}
	
	/**
	 * Instantiates a new collaboration thread exception.
	 *
	 * @param   message
	 *            the message
	 * @param   throwable
	 *            the throwable
	 */
	public CollaborationThreadException(String message, Throwable throwable) {
		// Message plus the caught exception as cause.
		super(message, throwable);
	}
}
