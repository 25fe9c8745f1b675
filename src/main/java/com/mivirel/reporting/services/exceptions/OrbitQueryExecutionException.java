/*
 * Checked exception that can also carry query text; getQuery returns it, or null unless a
 * query-taking constructor supplied it.
 */
package com.mivirel.reporting.services.exceptions;

public class OrbitQueryExecutionException extends  Exception{


	private static final long serialVersionUID = 1L;
	private String query=null;

	public OrbitQueryExecutionException(){

	}

	public OrbitQueryExecutionException(String message, Throwable t) {
		super(message, t);
	}

	public OrbitQueryExecutionException(String message) {
		super(message);
	}

	public OrbitQueryExecutionException(Throwable t) {
		super(t);
	}


	/**
	 * With only a cause, Throwable sets the message to the cause's toString, or null when the
	 * cause is null.
	 */
	public OrbitQueryExecutionException(Throwable t ,String query ){
		super(t);
		this.query=query;
	}


	public OrbitQueryExecutionException(String message, String query) {
		super(message);
		this.query = query;
	}


	public String getQuery() {
		return query;
	}
	
}
