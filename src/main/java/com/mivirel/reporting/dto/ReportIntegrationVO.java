/*
 * Binds a request naming a token, a run id and parameter values from JSON, and skips fields it
 * does not declare. Both string fields carry the NoHtmlScriptAllowed check.
 */
package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportIntegrationVO implements Serializable {

	private static final long serialVersionUID = 1L;

	@NoHtmlScriptAllowed
	private String token;

	@NoHtmlScriptAllowed
	private String runId;

	/**
	 * Values are untyped, so they keep whatever JSON produced, and the map is not screened by
	 * NoHtmlScriptAllowed.
	 */
	private Map<String, Object> parameters;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getRunId() {
		return runId;
	}

	public void setRunId(String runId) {
		this.runId = runId;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}
}
