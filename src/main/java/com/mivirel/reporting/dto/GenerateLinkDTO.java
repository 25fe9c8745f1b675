/*
 * Carries one link-generation round trip in a single mutable object: the client's choices go in,
 * and the generated results come back on the same instance. Jackson ignores unknown properties.
 * The option flags and the parameter map have defaults, so a sparse request still binds to usable
 * values.
 */
package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Request and answer of the report link generator. linkType is 1 navigation, 2 embed or 3 download;
 * linkAccessType is 0 private or 1 public. expiryDate is yyyy-MM-ddTHH:mm:ss. link and script are
 * filled in by the generator.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GenerateLinkDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long reportId;
	/**
	 * linkType and linkAccessType are primitive ints, so a request that omits them binds 0. An
	 * omitted linkAccessType therefore means private, while an omitted linkType is 0, which is
	 * none of the listed link types.
	 */
	private int linkType;
	private int linkAccessType;
	/**
	 * The four option flags are Boolean objects that default to false, so an omitted flag reads
	 * false. An explicit JSON null replaces the default with null, and unboxing that value would
	 * throw.
	 */
	private Boolean orbitHeader = false;
	private Boolean filterRegion = false;
	private Boolean autoRun = false;
	private Boolean includeCurrParamValues = false;
	/**
	 * The getter returns this live map, so entries a caller adds go straight into the DTO.
	 */
	private Map<String, Object> parameterValues = new HashMap<>();
	private String templateId;
	private String templateShortName;
	private String outputType;
	/**
	 * expiryDate is a plain String, and nothing here parses or checks its format, so any value
	 * passes through unchanged until something parses it.
	 */
	private String expiryDate;
	private String description;
	private String token;
	private String link;
	private String script;

	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public int getLinkType() {
		return linkType;
	}

	public void setLinkType(int linkType) {
		this.linkType = linkType;
	}

	public int getLinkAccessType() {
		return linkAccessType;
	}

	public void setLinkAccessType(int linkAccessType) {
		this.linkAccessType = linkAccessType;
	}

	public Boolean getOrbitHeader() {
		return orbitHeader;
	}

	public void setOrbitHeader(Boolean orbitHeader) {
		this.orbitHeader = orbitHeader;
	}

	public Boolean getFilterRegion() {
		return filterRegion;
	}

	public void setFilterRegion(Boolean filterRegion) {
		this.filterRegion = filterRegion;
	}

	public Boolean getAutoRun() {
		return autoRun;
	}

	public void setAutoRun(Boolean autoRun) {
		this.autoRun = autoRun;
	}

	public Boolean getIncludeCurrParamValues() {
		return includeCurrParamValues;
	}

	public void setIncludeCurrParamValues(Boolean includeCurrParamValues) {
		this.includeCurrParamValues = includeCurrParamValues;
	}

	public Map<String, Object> getParameterValues() {
		return parameterValues;
	}

	public void setParameterValues(Map<String, Object> parameterValues) {
		this.parameterValues = parameterValues;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getTemplateShortName() {
		return templateShortName;
	}

	public void setTemplateShortName(String templateShortName) {
		this.templateShortName = templateShortName;
	}

	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}
}
