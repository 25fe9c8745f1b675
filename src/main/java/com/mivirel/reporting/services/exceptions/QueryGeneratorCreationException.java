/*
 * Checked exception offering four constructors that delegate to Exception; the no-arg one leaves
 * both message and cause null.
 */
package com.mivirel.reporting.services.exceptions;

public class QueryGeneratorCreationException extends Exception {


	private static final long serialVersionUID = 1L;

	public QueryGeneratorCreationException(){

	}

	public QueryGeneratorCreationException(String message, Throwable t) {
		super(message, t);
	}

	public QueryGeneratorCreationException(String message) {
		super(message);
	}

	public QueryGeneratorCreationException(Throwable t) {
		super(t);
	}


}
