package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * The report explorer search: name, owner and last update date in the search field formats of
 * Util (for example "ownedbyme"), and the report types to list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchReportDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String owner;
	private String lastUpdateDate;
	private String[] reportType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(String lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public String[] getReportType() {
		return reportType;
	}

	public void setReportType(String[] reportType) {
		this.reportType = reportType;
	}
}
