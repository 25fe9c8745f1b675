/*
 * Plain serializable bean of seven String fields with getters, setters and the implicit
 * no-argument constructor, which are what both row mapping by property name and Jackson binding
 * use. Unknown JSON properties are ignored.
 */
package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * An Oracle EBS concurrent program found by oracle.cp.search.sql (filled by BeanPropertyRowMapper from
 * its column aliases) or chosen for import.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImportOracleReportDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The property names have to keep matching the query's column aliases, because a mapper that
	 * binds by name leaves any unmatched property null.
	 */
	private String reportName;
	private String reportShortName;
	private String applicationName;
	private String description;
	private String folderName;
	private String folderDesc;
	/**
	 * outputType is kept exactly as given, with no check against a set of codes.
	 */
	private String outputType;

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getReportShortName() {
		return reportShortName;
	}

	public void setReportShortName(String reportShortName) {
		this.reportShortName = reportShortName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getFolderDesc() {
		return folderDesc;
	}

	public void setFolderDesc(String folderDesc) {
		this.folderDesc = folderDesc;
	}

	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}
}
