/*
 * Bean that carries a finance report between the form and the services, including the uploaded
 * template file. Unlike most beans in this package it has no @JsonIgnoreProperties, so how unknown
 * JSON properties are handled depends on the mapper's settings.
 */
package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * A finance (CPM) report: its Excel template, the finance cubes it reads, the job parameters and the
 * optional password the template is protected with.
 */
public class FinanceReportDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	@NoHtmlScriptAllowed
	private String name;

	@NoHtmlScriptAllowed
	private String description;

	private Long folderId;
	private String password;
	/**
	 * parameters and parameterArrayString are separate fields, and nothing here derives one from
	 * the other, so each keeps whatever value was last set on it.
	 */
	private List<Object> parameters;
	private String parameterArrayString;

	@NoHtmlScriptAllowed
	private String xtype;

	@NoHtmlScriptAllowed
	private String jobClass;

	@NoHtmlScriptAllowed
	private String templateFileName;

	/**
	 * cubes is a list of ids that is null until it is set. The setter keeps the caller's list
	 * itself, not a copy.
	 */
	private List<Long> cubes;

	@JsonIgnore
	private MultipartFile templateFileContents;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getFolderId() {
		return folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public List<Object> getParameters() {
		return parameters;
	}

	public void setParameters(List<Object> parameters) {
		this.parameters = parameters;
	}

	public String getParameterArrayString() {
		return parameterArrayString;
	}

	public void setParameterArrayString(String parameterArrayString) {
		this.parameterArrayString = parameterArrayString;
	}

	public String getXtype() {
		return xtype;
	}

	public void setXtype(String xtype) {
		this.xtype = xtype;
	}

	public String getJobClass() {
		return jobClass;
	}

	public void setJobClass(String jobClass) {
		this.jobClass = jobClass;
	}

	public String getTemplateFileName() {
		return templateFileName;
	}

	public void setTemplateFileName(String templateFileName) {
		this.templateFileName = templateFileName;
	}

	public List<Long> getCubes() {
		return cubes;
	}

	public void setCubes(List<Long> cubes) {
		this.cubes = cubes;
	}

	public MultipartFile getTemplateFileContents() {
		return templateFileContents;
	}

	public void setTemplateFileContents(MultipartFile templateFileContents) {
		this.templateFileContents = templateFileContents;
	}
}
