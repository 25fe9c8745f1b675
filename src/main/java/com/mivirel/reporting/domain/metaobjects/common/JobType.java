package com.mivirel.reporting.domain.metaobjects.common;

/**
 * Origin of a ConcurrentJob: shipped with the product (SEEDED), written by a user (CUSTOM) or
 * registered from an external plugin (PLUGIN). The job_type column stores the constant name, and
 * getType gives the same text to the client.
 */
public enum JobType {
	SEEDED("SEEDED"),
	CUSTOM("CUSTOM"),
	PLUGIN("PLUGIN");

	private final String type;

	private JobType(String type) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}
}
