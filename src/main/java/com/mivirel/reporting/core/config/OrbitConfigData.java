/*
 * Immutable holder for the license domain name, built once by OrbitConfiguration.
 */
package com.mivirel.reporting.core.config;

public class OrbitConfigData {
    private final String domain;

    public OrbitConfigData(String domain) {
    	this.domain =domain;
    }

	public String getDomain() {
		return domain;
	}
}
