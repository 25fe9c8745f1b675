/*
 * Holds the NetSuite account id, a callback, the consumer and token key pairs and a list of
 * CloudDataSourceRequestParam entries, on top of what CloudDataSourceConfig keeps.
 */
package com.mivirel.reporting.domain.metaobjects.report;

import com.mivirel.reporting.web.controllers.CloudDataSourceRequestParam;

import java.util.List;

/**
 * Connection settings for a NetSuite cloud data source (token based authentication) and the
 * request parameters its queries take.
 */
public class NetSuiteCloudDataSourceConfig extends CloudDataSourceConfig {

	private static final long serialVersionUID = 1L;

	private String accountId;
	private String callback;
	private String consumerKey;
	/**
	 * consumerSecret and tokenSecret are stored as plain strings; only toString masks them.
	 */
	private String consumerSecret;
	private String tokenKey;
	private String tokenSecret;
	/**
	 * Null until set; toString prints the list through its elements' toString.
	 */
	private List<CloudDataSourceRequestParam> params;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}

	public String getTokenKey() {
		return tokenKey;
	}

	public void setTokenKey(String tokenKey) {
		this.tokenKey = tokenKey;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

	public List<CloudDataSourceRequestParam> getParams() {
		return params;
	}

	public void setParams(List<CloudDataSourceRequestParam> params) {
		this.params = params;
	}

	/**
	 * A set secret prints as ****, an unset one as null, so a log line shows whether each secret
	 * is present without showing its text. Keys and ids print in full.
	 */
	@Override
	public String toString() {
		// Secrets are masked as in FusionCloudDataSourceConfig.
		return "NetSuiteCloudDataSourceConfig [accountId=" + accountId + ", callback=" + callback + ", consumerKey="
				+ consumerKey + ", consumerSecret=" + (consumerSecret == null ? null : "****") + ", tokenKey="
				+ tokenKey + ", tokenSecret=" + (tokenSecret == null ? null : "****") + ", params=" + params + "]";
	}
}
