/*
 * Lists the two report access levels, each with a type string equal to its name.
 */
package com.mivirel.reporting.web.reporting;

/**
 * 
 * Types of report access
 * 
 *
 */
public enum ReportAccessTypeEnum {
	PUBLIC("PUBLIC"), PRIVATE("PRIVATE");

	private final String type;

	private ReportAccessTypeEnum(final String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
