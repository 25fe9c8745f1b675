/*
 * Serializable holder for a server location fixed at construction plus mutable script, deploy,
 * savedSearchId and files values. NetSuiteReuestPayloadBuilder creates instances and keeps the
 * newest one per thread.
 */
package com.mivirel.reporting.services.external;

import java.io.Serializable;

public class NetSuiteReuestPayload implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Final and assigned only in the constructor, so it has no setter; a null argument is stored
	 * without any check.
	 */
	private final String nsServerLocation;
	private String script;
	private String deploy;
	private String savedSearchId;
	private String[] files;

	public NetSuiteReuestPayload(String nsServerLocation) {
		this.nsServerLocation = nsServerLocation;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getDeploy() {
		return deploy;
	}

	public void setDeploy(String deploy) {
		this.deploy = deploy;
	}

	public String getSavedSearchId() {
		return savedSearchId;
	}

	public void setSavedSearchId(String savedSearchId) {
		this.savedSearchId = savedSearchId;
	}

	public String[] getFiles() {
		return files;
	}

	/**
	 * Keeps the caller's array reference, so later edits to that array show through getFiles.
	 */
	public void setFiles(String[] files) {
		this.files = files;
	}

	public String getNsServerLocation() {
		return nsServerLocation;
	}

}
