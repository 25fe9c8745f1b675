/*
 * Immutable wrapper for a single error message, set once in the constructor and read only through
 * its getter.
 */
package com.mivirel.reporting.cpm.dto;

import java.io.Serializable;

public class FinanceApiErrorResponse implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final String error;
	
	public FinanceApiErrorResponse(final String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}
	
	
	
}
