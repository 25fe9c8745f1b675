/*
 * Extends DataNode with the location of the worksheet to read and the OAuth client pair and tokens
 * to read it with. All six fields are plain strings set through the no-argument constructor plus
 * setters, or after the name-and-description constructor. Nothing here validates, refreshes or
 * derives a value.
 */
package com.mivirel.reporting.dataset.nodes;

/**
 * A data node read from a worksheet of a Google spreadsheet, with the OAuth client and tokens to read
 * it with.
 */
public class GoogleSheetNode extends DataNode {

	private static final long serialVersionUID = 1L;

	private String workbookSheetUrl;
	private String workSheetUrl;
	private String clientId;
	private String clientSecret;
	/**
	 * The access and refresh tokens are stored apart from the client id and secret. A setter just
	 * replaces the value; nothing here updates one token when the other changes.
	 */
	private String accessToken;
	private String refreshToken;

	public GoogleSheetNode() {
		super();
	}

	/**
	 * Only name and description reach DataNode; the six fields here stay null until set.
	 */
	public GoogleSheetNode(String name, String description) {
		super(name, description);
	}

	public String getWorkbookSheetUrl() {
		return workbookSheetUrl;
	}

	public void setWorkbookSheetUrl(String workbookSheetUrl) {
		this.workbookSheetUrl = workbookSheetUrl;
	}

	public String getWorkSheetUrl() {
		return workSheetUrl;
	}

	public void setWorkSheetUrl(String workSheetUrl) {
		this.workSheetUrl = workSheetUrl;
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

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
}
