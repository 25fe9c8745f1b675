package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The JSON an embedded or navigation link script posts back (see EmbeddedReportVO): the token, the
 * OH/FR/AR headers, the parameter values and db (Y dashboard, pub publisher report, N other).
 */
public class GenerateLinkEmbedDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String token;
	private boolean secure;

	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	private String reportingBaseUrl;

	private Map<String, Object> parameters;
	private Map<String, Object> headers = new HashMap<>();
	private String db;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public String getReportingBaseUrl() {
		return reportingBaseUrl;
	}

	public void setReportingBaseUrl(String reportingBaseUrl) {
		this.reportingBaseUrl = reportingBaseUrl;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	public Map<String, Object> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, Object> headers) {
		this.headers = headers;
	}

	public String getDb() {
		return db;
	}

	public void setDb(String db) {
		this.db = db;
	}
}
