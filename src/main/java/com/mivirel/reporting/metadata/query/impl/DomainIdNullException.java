/*
 * Checked exception holding only a message string; it takes no cause.
 */
package com.mivirel.reporting.metadata.query.impl;

public class DomainIdNullException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public DomainIdNullException(String string){
		super(string);
	}
	
	
}
