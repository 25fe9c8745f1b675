/*
 * Carries a template's metadata and its uploaded file. JSON binding fills only the metadata and
 * skips unknown fields. The file is excluded from JSON by JsonIgnore, so it reaches this object
 * only through setFileContents.
 */
package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;

import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * A report output template with its uploaded file; type is a TemplateType name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	/**
	 * Id of the report the template belongs to, boxed so it may be null.
	 */
	private Long reportId;

	@NoHtmlScriptAllowed
	private String name;

	@NoHtmlScriptAllowed
	private String code;

	@NoHtmlScriptAllowed
	private String description;

	/**
	 * A plain string, not an enum, so an unknown type name binds without error and must be checked
	 * by the code that uses it.
	 */
	@NoHtmlScriptAllowed
	private String type;

	/**
	 * Free text with no default set here; a null or empty value is passed on unchanged.
	 */
	@NoHtmlScriptAllowed
	private String outputType;

	/**
	 * Ignored when reading and when writing JSON, so a response never carries the file and a JSON
	 * request cannot supply it.
	 */
	@JsonIgnore
	private CommonsMultipartFile fileContents;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	public CommonsMultipartFile getFileContents() {
		return fileContents;
	}

	public void setFileContents(CommonsMultipartFile fileContents) {
		this.fileContents = fileContents;
	}
}
