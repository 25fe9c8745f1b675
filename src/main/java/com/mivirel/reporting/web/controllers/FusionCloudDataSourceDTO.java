/*
 * Extends the cloud data source view with the Fusion URL, the Fusion user name and an attribute
 * map of endpoint settings. The map is stored as passed, with no copy or check, so its keys and
 * value types are whatever the caller puts in.
 */
package com.mivirel.reporting.web.controllers;

import java.util.Map;

/**
 * A Fusion cloud data source as the client edits it; attributes hold the service endpoints.
 */
public class FusionCloudDataSourceDTO extends CloudDataSourceDTO {
	private static final long serialVersionUID = 1L;

	private String fusionUrl;
	private String fusionUser;
	private Map<String, Object> attributes;

	public String getFusionUrl() {
		return fusionUrl;
	}

	public void setFusionUrl(String fusionUrl) {
		this.fusionUrl = fusionUrl;
	}

	public String getFusionUser() {
		return fusionUser;
	}

	public void setFusionUser(String fusionUser) {
		this.fusionUser = fusionUser;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}
}
