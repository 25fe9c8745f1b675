/*
 * Checked exception used as the superclass of InvalidQueryException and
 * MetaObjectNotFoundException; adds nothing beyond Exception.
 */
package com.mivirel.reporting.services.exceptions;

public class OrbitCustomException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public OrbitCustomException(){
	}
	
	public OrbitCustomException(String message) {
		super(message);
	}

	public OrbitCustomException(String message, Throwable t) {
		super(message, t);
	}


}
