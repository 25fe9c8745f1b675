/*
 * Enum of process phases, each carrying a string value equal to its constant name, which getValue
 * returns.
 */
package com.mivirel.reporting.schedule.enums;

public enum OrbitProcessPhaseType {
	PENDING ("PENDING"),
	RUNNING  ("RUNNING"),
	RESUMED ("RESUMED"),
	PAUSED ("PAUSED"),
	COMPLETED ("COMPLETED");


	private final String value;

	public String getValue() {
		return this.value;
	}

	OrbitProcessPhaseType(String value) {
		this.value = value;
	}



}
