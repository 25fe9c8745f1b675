package com.mivirel.reporting.integration.fusion.model;

/**
 * A BI Publisher report, named by its catalog path (for example /Custom/Orbit/GLDailyRates/GLDailyRatesRpt.xdo).
 */
public class Report {

	private String reportAbsolutePath;

	public String getReportAbsolutePath() {
		return reportAbsolutePath;
	}

	public void setReportAbsolutePath(String reportAbsolutePath) {
		this.reportAbsolutePath = reportAbsolutePath;
	}
}
