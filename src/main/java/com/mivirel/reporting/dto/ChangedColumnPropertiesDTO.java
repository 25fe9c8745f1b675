package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The properties of one logical column changed in the logical table editor, keyed by property name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChangedColumnPropertiesDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private Map<String, Object> changedProperties = new HashMap<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Map<String, Object> getChangedProperties() {
		return changedProperties;
	}

	public void setChangedProperties(Map<String, Object> changedProperties) {
		this.changedProperties = changedProperties;
	}
}
