/*
 * Binds a run request from JSON into a token, an output type, a template choice and parameter
 * values, and skips unknown fields. The four string fields pass the NoHtmlScriptAllowed check, but
 * the parameter map does not.
 */
package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Request to run the report of an access token: the output type, the template (by id or short
 * name) and the parameter values by parameter name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RunReportRequestVO implements Serializable {

	private static final long serialVersionUID = 1L;

	@NoHtmlScriptAllowed
	private String token;

	@NoHtmlScriptAllowed
	private String outputType;

	/**
	 * The property names keep this spelling, tempalteId and tempalteShortName, so JSON must use
	 * the same keys or the values are silently skipped.
	 */
	@NoHtmlScriptAllowed
	private String tempalteId;

	@NoHtmlScriptAllowed
	private String tempalteShortName;

	/**
	 * Starts as an empty HashMap, so a request without parameters gives an empty map.
	 * setParameters can still replace it with null, for example when JSON sends "parameters":
	 * null.
	 */
	private Map<String, Object> parameters = new HashMap<>();

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	public String getTempalteId() {
		return tempalteId;
	}

	public void setTempalteId(String tempalteId) {
		this.tempalteId = tempalteId;
	}

	public String getTempalteShortName() {
		return tempalteShortName;
	}

	public void setTempalteShortName(String tempalteShortName) {
		this.tempalteShortName = tempalteShortName;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}
}
