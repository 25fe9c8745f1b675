/*
 * Enum of process statuses, from start through success, failure, skip or cancellation, each
 * carrying a string value equal to its constant name.
 */
package com.mivirel.reporting.schedule.enums;

public enum OrbitProcessStatusType {
	STARTED ("STARTED"),
	SUCCESS("SUCCESS"),
	FAILURE("FAILURE"),
	SCHEDULED("SCHEDULED"),
	CANCELLED("CANCELLED"),
	SKIPPED("SKIPPED"),
	INTERRUPTED("INTERRUPTED"),
	MODIFIED("MODIFIED"),
	PARTIAL("PARTIAL");

	private final String value;

	public String getValue() {
		return this.value;
	}

	OrbitProcessStatusType(String value) {
		this.value = value;
	}

}
