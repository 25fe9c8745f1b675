/*
 * The two publish targets, each carrying its uppercase name as its value.
 */
package com.mivirel.reporting.publisher.enums;

public enum PublishType {

	PDF("PDF"), HTML("HTML");

	private final String value;

	public String getValue() {
		return value;
	}

	PublishType(String value) {
		this.value = value;
	}
}
