/*
 * Checked exception whose getMessage always returns one fixed sentence, whichever constructor
 * built it.
 */
package com.mivirel.reporting.services.exceptions;

public class OrbitConnectionPoolCreationException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public OrbitConnectionPoolCreationException( ){
		
	}
	

	public OrbitConnectionPoolCreationException(String message, Throwable t) {
		super(message, t);
	}

	public OrbitConnectionPoolCreationException(String message) {
		super(message);
	}

	public OrbitConnectionPoolCreationException(Throwable t) {
		super(t);
	}


	/**
	 * Ignores the stored detail message, including one derived from a cause; Throwable's toString
	 * uses this text too.
	 */
	@Override
	public String getMessage() {
		return "The Network Adapter could not establish the connection";
	}
}
