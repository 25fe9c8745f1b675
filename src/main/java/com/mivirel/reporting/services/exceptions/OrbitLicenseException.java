/*
 * Checked exception offering no-arg, message and message-plus-cause constructors; the no-arg form
 * leaves the message null.
 */
package com.mivirel.reporting.services.exceptions;

public class OrbitLicenseException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public OrbitLicenseException(){
		
	}

	public OrbitLicenseException(String message) {
		super(message);
	}

	public OrbitLicenseException(String message, Throwable t) {
		super(message, t);
	}

}
