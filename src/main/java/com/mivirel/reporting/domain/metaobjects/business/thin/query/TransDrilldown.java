/*
 * Describes a drill-down link for export. It holds the target report by key and name or a URL, a
 * navigation name, the source column as a TransClientSelection, a parameter map and a list of
 * client parameters. Both collections start empty and are handed out and replaced by reference.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin.query;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transfer form of a Drilldown. The target report travels by object key, and the logical columns
 * named in the parameter map by "logicalColumnObjKey".
 */
public class TransDrilldown {

	private String reportKey;

	private String reportName;

	private String url;

	/**
	 * The Drilldown.Navigation constant name.
	 */
	private String navigation;

	private TransClientSelection drilldownColumn;

	/**
	 * Parameter name to a map describing the mapped column. Starts empty and is returned live.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();

	/**
	 * Starts empty like parameters; setTclientParameters can replace it with null.
	 */
	private List<TransClientParameter> clientParameters = new ArrayList<TransClientParameter>();

	public String getReportKey() {
		return reportKey;
	}

	public void setReportKey(String reportKey) {
		this.reportKey = reportKey;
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

	public String getNavigation() {
		return navigation;
	}

	public void setNavigation(String navigation) {
		this.navigation = navigation;
	}

	public TransClientSelection getTdrilldownColumn() {
		return drilldownColumn;
	}

	@JsonIgnore
	public void setTdrilldownColumn(TransClientSelection tdrilldownColumn) {
		this.drilldownColumn = tdrilldownColumn;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	public List<TransClientParameter> getTclientParameters() {
		return clientParameters;
	}

	/**
	 * This has the same Jackson effect as on the column: the whole tclientParameters property is
	 * skipped, so parameters, not this list, is what reaches JSON.
	 */
	@JsonIgnore
	public void setTclientParameters(List<TransClientParameter> tclientParameters) {
		this.clientParameters = tclientParameters;
	}

	@Override
	public String toString() {
		return "TransDrilldown [reportKey=" + reportKey + ", reportName=" + reportName + ", url=" + url
				+ ", navigation=" + navigation + ", drilldownColumn=" + drilldownColumn + ", parameters="
				+ parameters + ", clientParameters=" + clientParameters + "]";
	}
}
