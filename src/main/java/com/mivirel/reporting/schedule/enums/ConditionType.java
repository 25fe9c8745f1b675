/*
 * Enum of outcome conditions, each carrying a string code identical to its constant name.
 */
package com.mivirel.reporting.schedule.enums;

public enum ConditionType {
	SUCCESS("SUCCESS"),
	FAILURE("FAILURE"),
	WARNING("WARNING"),
	SKIPPED("SKIPPED");


	private final String code;

	public String getCode() {
		return this.code;
	}

	ConditionType(String code) {
		this.code = code;
	}


}
