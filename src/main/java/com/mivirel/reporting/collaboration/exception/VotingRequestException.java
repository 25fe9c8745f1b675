package com.mivirel.reporting.collaboration.exception;

/**
 * The Class VotingRequestException.
 */
public class VotingRequestException extends CollaborationBaseException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new voting request exception.
	 *
	 * @param   message
	 *            the message
	 */
	public VotingRequestException(String message) {
		// Message only, for request failures with no underlying exception.
		super(message);
	}

	/**
	 * Instantiates a new voting request exception.
	 *
	 * @param   message
	 *            the message
	 * @param   throwable
	 *            the throwable
	 */
	public VotingRequestException(String message, Throwable throwable) {
		// Wraps a caught exception, passing it along as the cause.
		super(message, throwable);
	}
}
