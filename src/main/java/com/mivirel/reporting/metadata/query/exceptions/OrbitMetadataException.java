/*
 * Checked exception for metadata query failures; getResults wraps any failure that occurs before
 * query execution in it and keeps the original as cause.
 */
package com.mivirel.reporting.metadata.query.exceptions;

public class OrbitMetadataException extends Exception {

	private static final long serialVersionUID = 1L;

	public OrbitMetadataException() {
	     super();
	}

	public OrbitMetadataException(String message, Throwable cause) {
	     super(message, cause);
	}

	public OrbitMetadataException(String message) {
	     super(message);
	}

	public OrbitMetadataException(Throwable cause) {
		super(cause);
	}

}
