package com.mivirel.reporting.collaboration.exception;

/**
 * The Class VotingConfigException.
 */
public class VotingConfigException extends CollaborationBaseException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new voting config exception.
	 *
	 * @param   message
	 *            the message
	 */
	public VotingConfigException(String message) {
		// Message only, for configuration failures with no underlying exception.
		super(message);
	}

	/**
	 * Instantiates a new voting config exception.
	 *
	 * @param   message
	 *            the message
	 * @param   throwable
	 *            the throwable
	 */
	public VotingConfigException(String message, Throwable throwable) {
		// Wraps a caught exception, passing it along as the cause.
		super(message, throwable);
	}
}
