/*
 * Enum of job kinds, such as report runs, outputs, publishing and delivery, each with a string
 * code equal to its name.
 */
package com.mivirel.reporting.schedule.enums;

public enum OrbitJobType {
	REPORT_RUN("REPORT_RUN"),
	REPORT_OUTPUT("REPORT_OUTPUT"),
	PUBLISH("PUBLISH"),
	DELIVERY("DELIVERY"),
	SEND_EMAIL("SEND_EMAIL"),
	MAIN("MAIN");

	private final String code;

	public String getCode() {
		return this.code;
	}

	OrbitJobType(String code) {
		this.code = code;
	}


}
