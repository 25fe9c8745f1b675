/*
 * Holds one node's registration as plain properties: its names and type, where it is reached, its
 * log settings, and when and in what state it registered.
 */
package com.mivirel.reporting.node.registry.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * The registration of a running node (web, scheduler or publisher) as handed to the registry.
 */
public class NodeRegistryDTO implements Serializable {

	/**
	 * Fixed version id, so a serialized instance stays readable while this field is left
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String nodeAliasName;
	private String nodeUniqueName;
	private String nodeType;
	private String url;
	/** JSON of the node's log settings. */
	private String logInfo;
	/**
	 * Date is mutable, and the getter and setter pass the stored instance, so changing it outside
	 * changes this DTO.
	 */
	private Date registeredTime;
	/**
	 * A primitive, so it is false until it is set and is never null.
	 */
	private boolean status;

	public String getNodeAliasName() {
		return nodeAliasName;
	}

	public void setNodeAliasName(String nodeAliasName) {
		this.nodeAliasName = nodeAliasName;
	}

	public String getNodeUniqueName() {
		return nodeUniqueName;
	}

	public void setNodeUniqueName(String nodeUniqueName) {
		this.nodeUniqueName = nodeUniqueName;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLogInfo() {
		return logInfo;
	}

	public void setLogInfo(String logInfo) {
		this.logInfo = logInfo;
	}

	public Date getRegisteredTime() {
		return registeredTime;
	}

	public void setRegisteredTime(Date registeredTime) {
		this.registeredTime = registeredTime;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
