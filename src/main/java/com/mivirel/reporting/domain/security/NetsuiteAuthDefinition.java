package com.mivirel.reporting.domain.security;

/**
 * NetSuite REST endpoint and the application and account that sign-ins go through; stored
 * serialized in its AuthorityDetail.
 */
public class NetsuiteAuthDefinition implements AuthDefinition {

	private static final long serialVersionUID = 1L;

	private String apiUrl;
	private String applicationId;
	private String accountId;

	public String getApiUrl() {
		return apiUrl;
	}

	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
