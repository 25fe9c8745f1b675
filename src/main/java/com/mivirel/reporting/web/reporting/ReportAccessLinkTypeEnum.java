/*
 * Enumerates the ways a report link can be opened; each constant's type string equals its own
 * name.
 */
package com.mivirel.reporting.web.reporting;

/**
 * 
 * Enum for report access link type.
 * 
 */
public enum ReportAccessLinkTypeEnum {
	EMBEDDED("EMBEDDED"), NAVIGATION("NAVIGATION"), DOWNLOAD("DOWNLOAD"), HEADLESS("HEADLESS");

	private final String type;

	private ReportAccessLinkTypeEnum(final String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

}
