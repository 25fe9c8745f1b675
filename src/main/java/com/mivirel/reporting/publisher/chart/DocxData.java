/*
 * Mutable holder for one chart in a generated document: its band name, chart id, chart and
 * workbook paths, and the workbook rows as XlsxData entries.
 */
package com.mivirel.reporting.publisher.chart;

import java.util.List;

public class DocxData {
	private boolean isOrbitId; // flag to check whether the report variable is based of orbit id or not
	private String bandName;
	private String chartId;
	private String chartPath;
	private String xlsxPath;
	/**
	 * setXlsxData stores the caller's list and getXlsxData returns that same list, so a change
	 * made through either one is seen by the other.
	 */
	private List<XlsxData> xlsxData;

	public boolean isOrbitId() {
		return isOrbitId;
	}

	public void setOrbitId(boolean isOrbitId) {
		this.isOrbitId = isOrbitId;
	}

	public String getBandName() {
		return bandName;
	}

	public void setBandName(String bandName) {
		this.bandName = bandName;
	}

	public String getChartId() {
		return chartId;
	}

	public void setChartId(String chartId) {
		this.chartId = chartId;
	}

	public String getChartPath() {
		return chartPath;
	}

	public void setChartPath(String chartPath) {
		this.chartPath = chartPath;
	}

	public String getXlsxPath() {
		return xlsxPath;
	}

	public void setXlsxPath(String xlsxPath) {
		this.xlsxPath = xlsxPath;
	}

	public List<XlsxData> getXlsxData() {
		return xlsxData;
	}

	public void setXlsxData(List<XlsxData> xlsxData) {
		this.xlsxData = xlsxData;
	}

}
