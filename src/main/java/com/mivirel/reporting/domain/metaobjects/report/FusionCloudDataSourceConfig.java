/*
 * Plain bean extending CloudDataSourceConfig that holds connection settings: a service URL, a user
 * name and password, the report and schedule service endpoints, and a web-content server name and
 * security group. It has no validation or other logic, and every setter stores its value as given.
 * The only behaviour beyond getters and setters is toString, which hides the password.
 */
package com.mivirel.reporting.domain.metaobjects.report;

public class FusionCloudDataSourceConfig extends CloudDataSourceConfig {

	/**
	 * Fixed so that the version check on the serialized form stays the same when this class is
	 * rebuilt.
	 */
	private static final long serialVersionUID = 1L;

	private String fusionUrl;
	private String fusionUserName;
	/**
	 * Kept as a plain String and returned unchanged by its getter; toString is the only place that
	 * masks it.
	 */
	private String fusionPassword;
	private String reportServiceEndpoint;
	private String scheduleServiceEndpoint;
	private String webContentServerName;
	private String webContentSecurityGroup;

	public String getFusionUrl() {
		return fusionUrl;
	}

	public void setFusionUrl(String fusionUrl) {
		this.fusionUrl = fusionUrl;
	}

	public String getFusionUserName() {
		return fusionUserName;
	}

	public void setFusionUserName(String fusionUserName) {
		this.fusionUserName = fusionUserName;
	}

	public String getFusionPassword() {
		return fusionPassword;
	}

	public void setFusionPassword(String fusionPassword) {
		this.fusionPassword = fusionPassword;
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

	public String getWebContentServerName() {
		return webContentServerName;
	}

	public void setWebContentServerName(String webContentServerName) {
		this.webContentServerName = webContentServerName;
	}

	public String getWebContentSecurityGroup() {
		return webContentSecurityGroup;
	}

	public void setWebContentSecurityGroup(String webContentSecurityGroup) {
		this.webContentSecurityGroup = webContentSecurityGroup;
	}

	@Override
	public String toString() {
		// A null password prints as "fusionPassword=null", and any non-null value, even an empty
		// one, prints as "****"; every other field, including the user name, is printed as it is.
		return "FusionCloudDataSourceConfig [fusionUrl=" + fusionUrl + ", fusionUserName=" + fusionUserName
				+ ", fusionPassword=" + (fusionPassword == null ? null : "****") + ", reportServiceEndpoint=" + reportServiceEndpoint
				+ ", scheduleServiceEndpoint=" + scheduleServiceEndpoint + ", webContentServerName="
				+ webContentServerName + ", webContentSecurityGroup=" + webContentSecurityGroup + "]";
	}

}
