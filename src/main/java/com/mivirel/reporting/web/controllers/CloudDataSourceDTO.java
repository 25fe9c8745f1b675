/*
 * Holds one cloud data source for listing and editing on the client: id, name, description, object
 * key, creator, last change time and type, plus the NetSuite account, callback, OAuth consumer and
 * token keys and request parameters. It only stores values; nothing is checked or derived, so any
 * field may be null until set. FusionCloudDataSourceDTO extends it, so a field added here also
 * appears on every Fusion data source object.
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceType;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A cloud data source as the client lists and edits it (NetSuite settings included).
 */
public class CloudDataSourceDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private String description;
	private String objectKey;
	private String createdBy;
	private Date modifiedDate;
	private CloudDataSourceType cloudDataSourceType;
	/**
	 * Each parameter carries a name, a value and a source string. setParams keeps the list passed
	 * in rather than a copy, so changes the caller makes to that list later show here too.
	 */
	private List<CloudDataSourceRequestParam> params;
	private String accountId;
	private String callback;
	private String consumerKey;
	/**
	 * The consumer and token secrets are ordinary non-transient fields, so Java serialization of
	 * this object writes them out along with everything else unless they are cleared first.
	 */
	private String consumerSecret;
	private String tokenKey;
	private String tokenSecret;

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

	public String getObjectKey() {
		return objectKey;
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public CloudDataSourceType getCloudDataSourceType() {
		return cloudDataSourceType;
	}

	public void setCloudDataSourceType(CloudDataSourceType cloudDataSourceType) {
		this.cloudDataSourceType = cloudDataSourceType;
	}

	public List<CloudDataSourceRequestParam> getParams() {
		return params;
	}

	public void setParams(List<CloudDataSourceRequestParam> params) {
		this.params = params;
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
}
