/*
 * Carries the form the client posts to save a NetSuite cloud data source: id, name and
 * description, the account id and callback, the OAuth consumer key and secret, the token key and
 * secret, and the request parameters. Its NetSuite fields have the same names and types as those
 * of CloudDataSourceDTO. Nothing here is validated or trimmed, so empty or missing values reach
 * the saving code unchanged.
 */
package com.mivirel.reporting.web.controllers;

import java.util.List;

/**
 * Save request of a NetSuite cloud data source: account, OAuth keys and request parameters.
 */
public class NetSuiteDataSourceSaveRequestDTO extends CloudDataSourceSaveRequestDTO {
	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private String description;
	private String accountId;
	private String callback;
	private String consumerKey;
	/**
	 * Both secrets are plain non-transient Strings, so they travel with the object whenever it is
	 * serialized.
	 */
	private String consumerSecret;
	private String tokenKey;
	private String tokenSecret;
	/**
	 * Stored as passed, not copied; a null list and an empty list are both kept as they are.
	 */
	private List<CloudDataSourceRequestParam> params;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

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
}
