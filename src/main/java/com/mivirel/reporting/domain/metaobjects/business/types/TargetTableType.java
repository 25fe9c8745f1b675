/*
 * Lists the kinds of database object a target table can be, including inline SQL and an unknown
 * fallback.
 */
package com.mivirel.reporting.domain.metaobjects.business.types;

public enum TargetTableType {
	TABLE("table"),
	VIEW("view"),
	SYNONYM("synonym"),
	INLINE_SQL("inline_sql"),
	UNKNOWN("unknown");
	
	private final String code;
	
	private TargetTableType(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return this.code;
	}
}
