/*
 * Classifies a table as dimension, fact or other; the dimension code is shortened to "dim".
 */
package com.mivirel.reporting.domain.metaobjects.business.types;

public enum TableType {
	OTHER("other"),
	DIMENSION("dim"),
	FACT("fact");
	
	private final String code;
	
	private TableType(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return this.code;
	}
}
