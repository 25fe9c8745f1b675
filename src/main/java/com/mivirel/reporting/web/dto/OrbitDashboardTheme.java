package com.mivirel.reporting.web.dto;

import java.io.Serializable;

/**
 * Serializable holder pairing a dashboard id with its theme colour; both fields stay null until
 * set.
 */
public class OrbitDashboardTheme implements Serializable {
	
	
	private static final long serialVersionUID = 1L;
	
	private Long dashboardId;
	
	private String themeColor;

	/**
	 * @return the dashboardId
	 */
	public Long getDashboardId() {
		return dashboardId;
	}

	/**
	 * @param dashboardId the dashboardId to set
	 */
	public void setDashboardId(Long dashboardId) {
		this.dashboardId = dashboardId;
	}

	/**
	 * @return the themeColor
	 */
	public String getThemeColor() {
		return themeColor;
	}

	/**
	 * @param themeColor the themeColor to set
	 */
	public void setThemeColor(String themeColor) {
		this.themeColor = themeColor;
	}

		
}
