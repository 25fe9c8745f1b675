/*
 * Carries the outcome of validating a report access request to whatever serves the report. The
 * report id, token, request map, serialized parameters and link kind are fixed at construction.
 * The display flags, auth token and timing values are set afterwards through setters and stay
 * false or null until then. The token is always copied from the request map's token entry.
 */
package com.mivirel.reporting.web.reporting;

import java.util.Map;

/**
 * 
 * Report access type data details
 * 
 */
public class ReportAccessTypeData {

	/**
	 * Parameter values serialized as JSON and escaped for JavaScript by the context; null when
	 * there were none or serialization failed.
	 */
	private final String externalReportParams;
	private final String token;
	private final Map<String, String> requestParams;
	/**
	 * Mirrors the access token's security flag, so it is true for private links.
	 */
	private final boolean privateLink;
	/**
	 * Set to true by both constructors.
	 */
	private final boolean reportLink;
	private final boolean orbitLaunchLink;
	private boolean fromPortal;
	private boolean screenshot;
	private boolean embedded;
	private boolean orbitHeader;
	private boolean filterRegion;
	private boolean autoRun;
	private boolean dashBoardReport;
	/**
	 * Holds the raw db request value when it equals pub ignoring case, so its casing follows the
	 * request, such as pub or PUB.
	 */
	private String publisherReportType;

	private final Long reportId;
	/**
	 * Signed token generated for the chosen user; stays null when no user was found.
	 */
	private String jotAuthToken;
	private Long sessionTimeOut;
	private Long tokenExpireMillis;

	/**
	 * Leaves orbitLaunchLink false. requestParams must be non-null because the token is read from
	 * it here.
	 */
	public ReportAccessTypeData(final String externalReportParams, final Map<String, String> requestParams,
			final boolean privateLink, final Long reportId) {
		this.reportLink = true;
		this.orbitLaunchLink = false;
		this.externalReportParams = externalReportParams;
		this.requestParams = requestParams;
		this.privateLink = privateLink;
		this.reportId = reportId;
		this.token = requestParams.get("token");
	}
	
	

	/**
	 * Same as the four-argument constructor except that orbitLaunchLink is taken from the caller.
	 */
	public ReportAccessTypeData(String externalReportParams, Map<String, String> requestParams, boolean privateLink,
			Long reportId, boolean orbitLaunchLink) {
		this.reportLink = true;
		this.orbitLaunchLink = orbitLaunchLink;
		this.externalReportParams = externalReportParams;
		this.requestParams = requestParams;
		this.privateLink = privateLink;
		this.reportId = reportId;
		this.token = requestParams.get("token");
	}



	public boolean isOrbitLaunchLink() {
		return orbitLaunchLink;
	}



	public String getJotAuthToken() {
		return jotAuthToken;
	}

	public String getExternalReportParams() {
		return externalReportParams;
	}

	public Map<String, String> getRequestParams() {
		return requestParams;
	}

	public boolean isReportLink() {
		return reportLink;
	}

	public Long getReportId() {
		return reportId;
	}

	public void setJotAuthToken(String jotAuthToken) {
		this.jotAuthToken = jotAuthToken;
	}

	public String getToken() {
		return token;
	}

	public boolean isPrivateLink() {
		return privateLink;
	}

	public Long getSessionTimeOut() {
		return sessionTimeOut;
	}

	public void setSessionTimeOut(Long sessionTimeOut) {
		this.sessionTimeOut = sessionTimeOut;
	}

	public Long getTokenExpireMillis() {
		return tokenExpireMillis;
	}

	public void setTokenExpireMillis(Long tokenExpireMillis) {
		this.tokenExpireMillis = tokenExpireMillis;
	}

	public boolean isFromPortal() {
		return fromPortal;
	}

	public void setFromPortal(boolean fromPortal) {
		this.fromPortal = fromPortal;
	}

	public boolean isEmbedded() {
		return embedded;
	}

	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	public boolean isOrbitHeader() {
		return orbitHeader;
	}

	public void setOrbitHeader(boolean orbitHeader) {
		this.orbitHeader = orbitHeader;
	}

	public boolean isFilterRegion() {
		return filterRegion;
	}

	public void setFilterRegion(boolean filterRegion) {
		this.filterRegion = filterRegion;
	}

	public boolean isAutoRun() {
		return autoRun;
	}

	public void setAutoRun(boolean autoRun) {
		this.autoRun = autoRun;
	}

	public boolean isDashBoardReport() {
		return dashBoardReport;
	}

	public void setDashBoardReport(boolean dashBoardReport) {
		this.dashBoardReport = dashBoardReport;
	}

	public String getPublisherReportType() {
		return publisherReportType;
	}

	public void setPublisherReportType(String publisherReportType) {
		this.publisherReportType = publisherReportType;
	}

	public boolean isScreenshot() {
		return screenshot;
	}

	public void setScreenshot(boolean screenshot) {
		this.screenshot = screenshot;
	}

	
	

}
