/*
 * Checked exception built from a message, with the underlying exception kept as its cause.
 */
package com.mivirel.reporting.metadata.query.impl;

public class DomainStorageException extends Exception {

	private static final long serialVersionUID = 1L;

	public DomainStorageException(String string,Exception e){
		super(string,e);
	}
	
	
}
