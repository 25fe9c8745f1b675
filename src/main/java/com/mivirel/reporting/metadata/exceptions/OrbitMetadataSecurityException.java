/*
 * Checked exception signalling a metadata security failure.
 */
package com.mivirel.reporting.metadata.exceptions;

public class OrbitMetadataSecurityException extends Exception {
	private static final long serialVersionUID = 1L;

	public OrbitMetadataSecurityException() {
	}

	public OrbitMetadataSecurityException(String message, Throwable cause) {
		super(message, cause);
	}

	public OrbitMetadataSecurityException(String message) {
		super(message);
	}

	public OrbitMetadataSecurityException(Throwable cause) {
		super(cause);
	}

	@Override
	public String getMessage() {
		// Fixed text: whatever message a constructor received, getMessage reports this instead.
		return "You do not have business object security";
	}
	
	

}
