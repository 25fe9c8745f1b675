package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;

/**
 * Request for a web-service token of a private report token: the user to run the report as, the
 * web service (a role name) and the credentials of the web-service user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebserviceRequestVO implements Serializable {

	private static final long serialVersionUID = 1L;

	@NoHtmlScriptAllowed
	private String token;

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
