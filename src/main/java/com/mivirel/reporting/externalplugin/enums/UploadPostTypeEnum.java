package com.mivirel.reporting.externalplugin.enums;

/**
 * An enum class that have state for "upload post process"
 */
public enum UploadPostTypeEnum {
	PLUGIN("PLUGIN");

	private final String name;

	private UploadPostTypeEnum(String s) {
		name = s;
	}

	public String value() {
		return name;
	}

	/**
	 * Returns the same stored name as value(), so either call can be used.
	 */
	@Override
	public String toString() {
		return name;
	}
}
