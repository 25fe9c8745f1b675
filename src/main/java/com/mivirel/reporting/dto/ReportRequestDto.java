package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A report run request of the REST API: the report, its parameters (one map per parameter), extra
 * parameters, and for a submitted run the template code and output type (XLSX when empty).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportRequestDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long reportId;
	private List<Map<String, Object>> parameters;
	private Map<String, Object> extraParameters;

	@NoHtmlScriptAllowed
	private String templateCode;

	@NoHtmlScriptAllowed
	private String outputType;

	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public List<Map<String, Object>> getParameters() {
		return parameters;
	}

	public void setParameters(List<Map<String, Object>> parameters) {
		this.parameters = parameters;
	}

	public Map<String, Object> getExtraParameters() {
		return extraParameters;
	}

	public void setExtraParameters(Map<String, Object> extraParameters) {
		this.extraParameters = extraParameters;
	}

	public String getTemplateCode() {
		return templateCode;
	}

	public void setTemplateCode(String templateCode) {
		this.templateCode = templateCode;
	}

	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}
}
