/*
 * Holds one drill-down definition as a serializable bean that Jackson fills from JSON, skipping
 * properties it does not know instead of failing. Every getter hands back the stored reference and
 * every setter replaces it. A null given to setParameters or setReportParameters therefore
 * replaces the empty default, and the getter then returns null. toString prints all seven fields,
 * nested objects through their own toString.
 */
package com.mivirel.reporting.dto.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A drill-down from a report column to another report (reportId) or to a URL. Stored in the
 * report's "drilldowns" property.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Drilldown implements Serializable {

	/**
	 * Fixed version id; changing it makes instances serialized before the change unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Where the drill-down target opens.
	 */
	public enum Navigation {
		/**
		 * Jackson writes and reads these constants by name by default, so renaming one breaks
		 * stored drilldowns that use it.
		 */
		NEW_TAB, SAME_TAB, POPUP
	}

	private Long reportId;
	private String reportName;
	private String url;
	/**
	 * Null until set; there is no fallback navigation here.
	 */
	private Navigation defaultNavigation;
	private ClientSelection drilldownColumn;
	/**
	 * Target parameter name to a map describing the source column (name, paramName, type,
	 * logicalColumnId). Starts empty and is returned live.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();
	/**
	 * Starts empty and, like parameters, is returned live, so callers may add to it in place.
	 */
	private List<ClientParameter> reportParameters = new ArrayList<ClientParameter>();

	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Navigation getDefaultNavigation() {
		return defaultNavigation;
	}

	public void setDefaultNavigation(Navigation defaultNavigation) {
		this.defaultNavigation = defaultNavigation;
	}

	public ClientSelection getDrilldownColumn() {
		return drilldownColumn;
	}

	public void setDrilldownColumn(ClientSelection drilldownColumn) {
		this.drilldownColumn = drilldownColumn;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	public List<ClientParameter> getReportParameters() {
		return reportParameters;
	}

	public void setReportParameters(List<ClientParameter> reportParameters) {
		this.reportParameters = reportParameters;
	}

	@Override
	public String toString() {
		return "Drilldown [reportId=" + reportId + ", reportName=" + reportName + ", url=" + url
				+ ", defaultNavigation=" + defaultNavigation + ", drilldownColumn=" + drilldownColumn
				+ ", parameters=" + parameters + ", reportParameters=" + reportParameters + "]";
	}
}
