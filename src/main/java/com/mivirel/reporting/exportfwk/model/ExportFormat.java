/*
 * The supported output formats. toString returns the lowercase name, which matches the
 * ExportConstant strings.
 */
package com.mivirel.reporting.exportfwk.model;

public enum ExportFormat {
	
	EXCEL("excel"),
	CSV("csv");
	
	private final String exportFormatName;

	ExportFormat(String exportFormatName) {
		this.exportFormatName = exportFormatName;
	}

	@Override
	public String toString() {
		return this.exportFormatName;
	}
	
}
