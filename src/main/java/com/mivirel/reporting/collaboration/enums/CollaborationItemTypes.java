/*
 * Two item kinds, THREAD and SNAPSHOT, whose stored string equals the constant name and is
 * returned by value() and toString().
 */
package com.mivirel.reporting.collaboration.enums;

public enum CollaborationItemTypes {
	THREAD("THREAD"), SNAPSHOT("SNAPSHOT");

	private final String name;

	CollaborationItemTypes(final String value) {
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
