/*
 * Lists the three kinds of source a domain can be built on, each with a lowercase code.
 */
package com.mivirel.reporting.domain.metaobjects.business.types;

public enum DomainType {
	BUSINESSOBJECT("businessobject"),
	DATASET("dataset"),
	QUERY("query");
	
	private final String code;
	
	private DomainType(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return this.code;
	}
}
