/*
 * Mutable request bean carrying what an export through a public link needs: the report's id and
 * name, a query model and output type as strings, an optional template id and token ids, with only
 * getters and setters and no checks of its own.
 */
package com.mivirel.reporting.web.request.publiclink;

public class ExportReportRequestDTO {
	
	private Long reportId;
	
	private String reportName;

	private String queryModel;

	private String outputType;

	private Long templateId;

	/**
	 * All token ids travel together in this one string.
	 */
	private String tokenIds;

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

	public String getQueryModel() {
		return queryModel;
	}

	public void setQueryModel(String queryModel) {
		this.queryModel = queryModel;
	}

	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public String getTokenIds() {
		return tokenIds;
	}

	public void setTokenIds(String tokenIds) {
		this.tokenIds = tokenIds;
	}

}
