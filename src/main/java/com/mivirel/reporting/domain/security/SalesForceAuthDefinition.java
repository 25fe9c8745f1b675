package com.mivirel.reporting.domain.security;

/**
 * The connected app used for the Salesforce OAuth sign-in of embedded reports; stored serialized
 * in its AuthorityDetail.
 */
public class SalesForceAuthDefinition implements AuthDefinition {

	private static final long serialVersionUID = 1L;

	private String clientId;
	private String redirectUrl;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}
}
