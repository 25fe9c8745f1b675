/*
 * Two approval kinds whose value() and toString() both return a string identical to the constant
 * name.
 */
package com.mivirel.reporting.collaboration.enums;

public enum ApprovalTypes {
	RSVP("RSVP"), TARGET("TARGET");

	private final String name;

	ApprovalTypes(final String value) {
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
