/*
 * Holds what BIReportService needs to reach an instance. The name, password and base URL are fixed
 * at construction, while the two endpoint paths can be set later.
 */
package com.mivirel.reporting.integration.fusion.model;

/**
 * The credentials and addresses used to call a Fusion instance's BI Publisher services: url is the
 * instance (https://host), the endpoints are the service paths on it, such as
 * /xmlpserver/services/v2/ReportService.
 */
public class FusionUser {

	private String userName;
	private String password;
	private String url;
	private String reportServiceEndpoint;
	private String scheduleServiceEndpoint;

	/**
	 * This constructor leaves both endpoints null; BIReportService then falls back to its default
	 * ReportService path when the report endpoint is blank.
	 */
	public FusionUser(String userName, String password, String url) {
		this.userName = userName;
		this.password = password;
		this.url = url;
	}

	public FusionUser(String userName, String password, String url, String reportServiceEndpoint,
			String scheduleServiceEndpoint) {
		this(userName, password, url);
		this.reportServiceEndpoint = reportServiceEndpoint;
		this.scheduleServiceEndpoint = scheduleServiceEndpoint;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getUrl() {
		return url;
	}

	public String getReportServiceEndpoint() {
		return reportServiceEndpoint;
	}

	public void setReportServiceEndpoint(String reportServiceEndpoint) {
		this.reportServiceEndpoint = reportServiceEndpoint;
	}

	public String getScheduleServiceEndpoint() {
		return scheduleServiceEndpoint;
	}

	public void setScheduleServiceEndpoint(String scheduleServiceEndpoint) {
		this.scheduleServiceEndpoint = scheduleServiceEndpoint;
	}

	/**
	 * Every field except the password appears in the text, so the object can be logged without
	 * putting the password in the log.
	 */
	@Override
	public String toString() {
		return "FusionUser [userName=" + userName + ", url=" + url + ", reportServiceEndpoint=" + reportServiceEndpoint
				+ ", scheduleServiceEndpoint=" + scheduleServiceEndpoint + "]";
	}
}
