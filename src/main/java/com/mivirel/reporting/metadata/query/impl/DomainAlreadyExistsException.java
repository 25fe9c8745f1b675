/*
 * Checked exception that carries only a caller-supplied message and no cause.
 */
package com.mivirel.reporting.metadata.query.impl;

public class DomainAlreadyExistsException extends Exception {

	private static final long serialVersionUID = 1L;

	public DomainAlreadyExistsException(String string){
		super(string);
	}
	
}
