/*
 * Mutable bean that Jackson fills from an embedded-report request, ignoring unknown properties.
 * Each field is reached through a plain getter and setter that do no checks or copying. Every
 * String field except wsPassword carries @NoHtmlScriptAllowed, and that check is applied outside
 * this class.
 */
package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Request of an embedded report: the access token, the OH/FR/AR display headers, the report
 * parameters, the output wanted and, for a private token, the web-service credentials.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmbeddedReportVO implements Serializable {

	private static final long serialVersionUID = 1L;

	@NoHtmlScriptAllowed
	private String token;

	/**
	 * secure is a primitive, so it reads false when the request leaves it out.
	 */
	private boolean secure;
	/**
	 * headers and parameters start as empty HashMaps, so a request that omits them reads back as
	 * empty maps rather than null. A setter given null replaces that default, and the getters
	 * return the live map, so a caller's changes land in this object.
	 */
	private Map<String, Object> headers = new HashMap<>();
	private Map<String, Object> parameters = new HashMap<>();

	@NoHtmlScriptAllowed
	private String outputType;

	@NoHtmlScriptAllowed
	private String templateId;

	/**
	 * Jackson takes the property names from the accessors, so tempalteShortName and securityUSer
	 * are the JSON keys exactly as spelt here, and renaming the accessors changes which request
	 * keys bind.
	 */
	@NoHtmlScriptAllowed
	private String tempalteShortName;

	@NoHtmlScriptAllowed
	private String securityUSer;

	@NoHtmlScriptAllowed
	private String serviceName;

	@NoHtmlScriptAllowed
	private String wsUserName;

	private String wsPassword;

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

	public Map<String, Object> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, Object> headers) {
		this.headers = headers;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getTempalteShortName() {
		return tempalteShortName;
	}

	public void setTempalteShortName(String tempalteShortName) {
		this.tempalteShortName = tempalteShortName;
	}

	public String getSecurityUSer() {
		return securityUSer;
	}

	public void setSecurityUSer(String securityUSer) {
		this.securityUSer = securityUSer;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getWsUserName() {
		return wsUserName;
	}

	public void setWsUserName(String wsUserName) {
		this.wsUserName = wsUserName;
	}

	public String getWsPassword() {
		return wsPassword;
	}

	public void setWsPassword(String wsPassword) {
		this.wsPassword = wsPassword;
	}
}
