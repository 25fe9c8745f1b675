/*
 * Checked exception with no-arg, message, cause and message-plus-cause constructors; a cause-only
 * instance takes the cause's toString as its message.
 */
package com.mivirel.reporting.services.exceptions;

public class QueryExecutorCreationException extends Exception{

	private static final long serialVersionUID = 1L;
	
	public QueryExecutorCreationException(){
		
	}

	public QueryExecutorCreationException(String message, Throwable t) {
		super(message, t);
	}

	public QueryExecutorCreationException(String message) {
		super(message);
	}

	public QueryExecutorCreationException(Throwable t) {
		super(t);
	}

}
