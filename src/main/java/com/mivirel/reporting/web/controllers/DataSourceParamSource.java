/*
 * Names the two places a parameter can come from, each carrying a matching name string.
 */
package com.mivirel.reporting.web.controllers;

public enum DataSourceParamSource {
	DATASET("DATASET"), DATASOURCE("DATASOURCE");

	private final String name;

	private DataSourceParamSource(String name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

}
