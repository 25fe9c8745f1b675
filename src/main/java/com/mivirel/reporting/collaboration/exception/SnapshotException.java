package com.mivirel.reporting.collaboration.exception;

/**
 * The Class SnapshotException.
 */
public class SnapshotException extends CollaborationBaseException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new SnapshotException.
	 * @param message the detail message
	 */
	public SnapshotException(String message) {
		// Message only; no cause is passed on.
		super(message);
	}

	/**
	 * Constructs a new SnapshotException.
	 * @param message the detail message
	 * @param throwable the throwable
	 */
	public SnapshotException(String message, Throwable throwable) {
		// Wraps a caught exception; message and cause go to the base class.
		super(message, throwable);
	}
}
