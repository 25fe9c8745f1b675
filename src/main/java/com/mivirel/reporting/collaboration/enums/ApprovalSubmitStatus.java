/*
 * Three submission states, NEW, OPEN and CLOSE, whose stored string matches each constant name and
 * is returned by value() and toString().
 */
package com.mivirel.reporting.collaboration.enums;

public enum ApprovalSubmitStatus {
	NEW("NEW"), OPEN("OPEN"), CLOSE("CLOSE");

	private final String name;

	ApprovalSubmitStatus(final String value) {
		name = value;
	}

	public String value() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
