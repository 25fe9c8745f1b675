/*
 * Wraps any result object as records, set only by the constructor, with no setter.
 */
package com.mivirel.reporting.cpm.dto;

import java.io.Serializable;

public class FinanceApiResponse implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Object records;
	
	public FinanceApiResponse(Object records) {
		this.records = records;
	}

	public Object getRecords() {
		return records;
	}
	
	
}
