/*
 * Carries the form the client posts to save or validate an Oracle Fusion cloud data source: id,
 * name, description, the Fusion URL, sign-in name and password, and an attribute map. It only
 * holds values and checks none of them; a null id is simply a null field here, and whatever it
 * means is decided by the code that reads the request.
 */
package com.mivirel.reporting.web.controllers;

import java.util.Map;

/**
 * Save / validate request of an Oracle Fusion cloud data source; attributes hold the service endpoints and web content settings.
 */
public class FusionDataSourceSaveRequestDTO extends CloudDataSourceSaveRequestDTO {
	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private String description;
	private String fusionUrl;
	private String fusionUserName;
	/**
	 * Held as a plain String and, being non-transient, written out with the object whenever it is
	 * serialized.
	 */
	private String fusionPassword;
	private Map<String, Object> attributes;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFusionUrl() {
		return fusionUrl;
	}

	public void setFusionUrl(String fusionUrl) {
		this.fusionUrl = fusionUrl;
	}

	public String getFusionUserName() {
		return fusionUserName;
	}

	public void setFusionUserName(String fusionUserName) {
		this.fusionUserName = fusionUserName;
	}

	public String getFusionPassword() {
		return fusionPassword;
	}

	public void setFusionPassword(String fusionPassword) {
		this.fusionPassword = fusionPassword;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}
}
