/*
 * Serializable bean holding the four values of a client credentials request. It keeps whatever
 * callers set, with no checks or defaults, so each field stays null until set.
 */
package com.mivirel.reporting.service.rest.client;

import java.io.Serializable;

/**
 * Client credentials grant request (grant type, scope, client id and secret) for an OAuth2 token endpoint.
 */
public class AccessTokenRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private String grantType;
	private String scope;
	private String clientId;
	private String clientSecret;

	public String getGrantType() {
		return grantType;
	}

	public void setGrantType(String grantType) {
		this.grantType = grantType;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
}
