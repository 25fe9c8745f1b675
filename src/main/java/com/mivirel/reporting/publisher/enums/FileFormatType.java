/*
 * Output file formats, each paired with a lowercase extension string returned by getValue.
 */
package com.mivirel.reporting.publisher.enums;

public enum FileFormatType {

	PNG("png"), PDF("pdf"), RTF("rtf"), XSL("xsl"), HTML("html");

	final String value;

	public String getValue() {
		return value;
	}

	FileFormatType(String value) {
		this.value = value;
	}

}
