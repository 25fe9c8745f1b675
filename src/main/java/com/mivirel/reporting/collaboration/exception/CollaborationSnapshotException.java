package com.mivirel.reporting.collaboration.exception;

/**
 * The Class CollaborationSnapshotException.
 */
public class CollaborationSnapshotException extends CollaborationBaseException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new collaboration snapshot exception.
	 *
	 * @param   message
	 *            the message
	 */
	public CollaborationSnapshotException(String message) {
		// Message only, for snapshot failures with no underlying exception.
		super(message);

	}
	/**
	 * Instantiates a new collaboration snapshot exception.
	 *
	 * @param   message
	 *            the message
	 * @param   throwable
	 *            the throwable
	 */
	public CollaborationSnapshotException(String message, Throwable throwable) {
		// Use when wrapping a caught exception so the cause travels with the message.
		super(message, throwable);
	}
}
