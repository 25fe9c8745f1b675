package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A parameter of a web-service call: parameterType REQUEST sends it in the request, any other value
 * as a header.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebServiceMetadataParameterDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
	private String parameterType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getParameterType() {
		return parameterType;
	}

	public void setParameterType(String parameterType) {
		this.parameterType = parameterType;
	}
}
