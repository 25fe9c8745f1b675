/*
 * Flattens one report run into ids and simple values for transfer: report, process, timing, row
 * count, error, runner, date, output and report type, component, row restriction, parameters and
 * SQL. One constructor takes the pieces directly; the other copies them from a ReportStatistics
 * entity. Both turn the run date into epoch milliseconds.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.domain.ReportStatistics;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.report.Report;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ReportStatisticsDTO  implements Serializable{
	private static final long serialVersionUID = 1L;
	private Long id;
	private String reportName;
    private Long reportId;
    private Long processId;
    private Long executionTime;
    private int rowsRetrieved;
    private String errorMessage;
    private Long runById;
    private String runByName;
    private Long runDate;
    private String outputType;
    private String reportType;
    private String component;
    private boolean rowsRestricted;
    /**
     * Starts as an empty map; only the entity constructor replaces it, so the field-by-field
     * constructor leaves it empty.
     */
    private Map<String, Object> parameters = new HashMap<>();
    private String sqlQuery;
	
	/**
	 * report and process may be null, which leaves reportName, reportId and processId null.
	 * runDate and rowsRestricted must not be null, since runDate is dereferenced and the Boolean
	 * is unboxed. parameters stays empty and sqlQuery null.
	 */
	public ReportStatisticsDTO(Long id, Report report, com.mivirel.reporting.domain.Process process, Long executionTime, int rowsRetrieved, String errorMessage, Long runById, String runByName, Date runDate, String outputType, String reportType,
			String component, Boolean rowsRestricted){
		this.id = id;
		if (report != null) {
			// Uses the default-locale string of the report's LocalizedString "name" property,
			// which must be present.
			this.reportName = ((LocalizedString)report.getProperties().get("name")).getDefaultLocaleString();
			this.reportId = report.getId();
		}
		this.processId = (process != null) ? process.getId(): null;
		this.executionTime = executionTime;
		this.rowsRetrieved = rowsRetrieved;
		this.errorMessage = errorMessage;
		this.runById = runById;
		this.runByName = runByName;
		// Stores milliseconds since the epoch; a Date one and a half seconds past the epoch gives
		// 1500.
		this.runDate = runDate.getTime();
		this.outputType = outputType;
		this.reportType = reportType;
		this.component = component;
		this.rowsRestricted = rowsRestricted;
	}
	
	/**
	 * The entity's report, run-by user and run date must be non-null; only the process may be
	 * missing. reportName and runByName are not filled here, and parameters is the entity's own
	 * map instance.
	 */
	public ReportStatisticsDTO(ReportStatistics stats){
		this.id = stats.getId();
		this.reportId = stats.getReport().getId();
		this.processId = (stats.getProcess() != null) ? stats.getProcess().getId(): null;
		this.parameters = stats.getParameters();
		this.executionTime = stats.getExecutionTime();
		this.rowsRetrieved = stats.getRowsRetrieved();
		this.errorMessage = stats.getErrorMessage();
		this.runById = stats.getRunBy().getId();
		this.runDate = stats.getRunDate().getTime();
		this.outputType = stats.getOutputType();
		this.reportType = stats.getReportType();
		this.component = stats.getComponent();
		this.rowsRestricted = stats.isRowsRestricted();
		this.sqlQuery = stats.getSqlQuery();
	}
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getReportName() {
		return reportName;
	}
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	public Long getReportId() {
		return reportId;
	}
	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}
	public Long getProcessId() {
		return processId;
	}
	public void setProcessId(Long processId) {
		this.processId = processId;
	}
	public Long getExecutionTime() {
		return executionTime;
	}
	public void setExecutionTime(Long executionTime) {
		this.executionTime = executionTime;
	}
	public int getRowsRetrieved() {
		return rowsRetrieved;
	}
	public void setRowsRetrieved(int rowsRetrieved) {
		this.rowsRetrieved = rowsRetrieved;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public Long getRunById() {
		return runById;
	}
	public void setRunById(Long runById) {
		this.runById = runById;
	}
	public String getRunByName() {
		return runByName;
	}
	public void setRunByName(String runByName) {
		this.runByName = runByName;
	}
	/**
	 * Epoch milliseconds, not a Date, as both constructors convert it.
	 */
	public Long getRunDate() {
		return runDate;
	}
	public void setRunDate(Long runDate) {
		this.runDate = runDate;
	}
	public String getOutputType() {
		return outputType;
	}
	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}
	
	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public boolean isRowsRestricted() {
		return rowsRestricted;
	}

	public void setRowsRestricted(boolean rowsRestricted) {
		this.rowsRestricted = rowsRestricted;
	}
	public Map<String, Object> getParameters() {
		return parameters;
	}
	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	public String getSqlQuery() {
		return sqlQuery;
	}

	public void setSqlQuery(String sqlQuery) {
		this.sqlQuery = sqlQuery;
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}
	
}
