/*
 * Six thread-post kinds whose value() and toString() both return the stored string, which equals
 * the constant name; for example, VOTING yields "VOTING".
 */
package com.mivirel.reporting.collaboration.enums;

public enum CollaborationThreadPostTypes {
	MESSAGE("MESSAGE"), REPLY("REPLY"), ANNOTATION("ANNOTATION"), DOCUMENT("DOCUMENT"), SNAPSHOT("SNAPSHOT"), VOTING("VOTING");

	private final String name;

	CollaborationThreadPostTypes(final String value) {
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
