package com.mivirel.reporting.dto.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.domain.metaobjects.business.types.QuerySettings;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherBand;
import com.mivirel.reporting.domain.metaobjects.report.script.ScriptBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The query model the client builds and sends to run a report: the business object (or logical
 * model / domain) it reads, its selections, constraints, orders and parameters, and the run
 * settings. Unknown JSON properties are ignored, so a TransClientQueryModel converts to it
 * directly.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientQueryModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long domainId;
	private Long logicalModelId;
	private Long logicalTableId;
	private Long businessObjectId;
	private Long reportId;
	private Long baseReportId;
	private Long processId;
	private String reportName;
	private String reportType;
	/**
	 * Code of the output the run is for ("B" browser, "M" mobile, "E" Excel, "P" PDF and so on).
	 */
	private String outputType;
	/**
	 * Defaults to "JSON" when no mode is supplied.
	 */
	private String mode = "JSON";
	/**
	 * Name of the SQL generator to use; "advanced" when formulas need it, null for the default.
	 */
	private String queryGenerator;
	/**
	 * The four lists start empty and are returned live, so callers add to them in place.
	 */
	private List<ClientParameter> parameters = new ArrayList<ClientParameter>();
	private List<ClientSelection> selections = new ArrayList<ClientSelection>();
	private List<ClientConstraint> constraints = new ArrayList<ClientConstraint>();
	private List<ClientOrder> orders = new ArrayList<ClientOrder>();
	private ConstraintGroup constraintGroup;
	/**
	 * Settings for interactive runs and for scheduled runs, separate instances.
	 */
	private QuerySettings querySettings = new QuerySettings();
	private QuerySettings scheduleQuerySettings = new QuerySettings();
	private Integer startRow = 0;
	/**
	 * Parameter name to value. The three maps start empty and are returned live.
	 */
	private Map<String, Object> parameterValues = new HashMap<String, Object>();
	private Map<String, Object> extraParams = new HashMap<String, Object>();
	private Map<String, Object> properties = new HashMap<String, Object>();
	private PublisherBand publisherBand;
	private ScriptBean scriptBean;
	private boolean scheduledRun;
	/**
	 * Whether a scheduled run keeps the row limit of its settings. Starts true; refresh and
	 * export runs switch it off.
	 */
	private boolean applyRowLimit = true;
	private boolean dashboardPart;

	/**
	 * The label the parameter with the given name is shown under; its name when it has no label
	 * or no such parameter exists.
	 */
	public String findParameter(String name) {
		if (parameters != null && name != null) {
			for (ClientParameter parameter : parameters) {
				if (parameter != null && name.equals(parameter.getName())) {
					return parameter.getLabel() != null ? parameter.getLabel() : name;
				}
			}
		}
		return name;
	}

	public Long getDomainId() {
		return domainId;
	}

	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}

	public Long getLogicalModelId() {
		return logicalModelId;
	}

	public void setLogicalModelId(Long logicalModelId) {
		this.logicalModelId = logicalModelId;
	}

	public Long getLogicalTableId() {
		return logicalTableId;
	}

	public void setLogicalTableId(Long logicalTableId) {
		this.logicalTableId = logicalTableId;
	}

	public Long getBusinessObjectId() {
		return businessObjectId;
	}

	public void setBusinessObjectId(Long businessObjectId) {
		this.businessObjectId = businessObjectId;
	}

	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public Long getBaseReportId() {
		return baseReportId;
	}

	public void setBaseReportId(Long baseReportId) {
		this.baseReportId = baseReportId;
	}

	public Long getProcessId() {
		return processId;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getQueryGenerator() {
		return queryGenerator;
	}

	public void setQueryGenerator(String queryGenerator) {
		this.queryGenerator = queryGenerator;
	}

	public List<ClientParameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<ClientParameter> parameters) {
		this.parameters = parameters;
	}

	public List<ClientSelection> getSelections() {
		return selections;
	}

	public void setSelections(List<ClientSelection> selections) {
		this.selections = selections;
	}

	public List<ClientConstraint> getConstraints() {
		return constraints;
	}

	public void setConstraints(List<ClientConstraint> constraints) {
		this.constraints = constraints;
	}

	public List<ClientOrder> getOrders() {
		return orders;
	}

	public void setOrders(List<ClientOrder> orders) {
		this.orders = orders;
	}

	public ConstraintGroup getConstraintGroup() {
		return constraintGroup;
	}

	public void setConstraintGroup(ConstraintGroup constraintGroup) {
		this.constraintGroup = constraintGroup;
	}

	public QuerySettings getQuerySettings() {
		return querySettings;
	}

	public void setQuerySettings(QuerySettings querySettings) {
		this.querySettings = querySettings;
	}

	public QuerySettings getScheduleQuerySettings() {
		return scheduleQuerySettings;
	}

	public void setScheduleQuerySettings(QuerySettings scheduleQuerySettings) {
		this.scheduleQuerySettings = scheduleQuerySettings;
	}

	public Integer getStartRow() {
		return startRow;
	}

	public void setStartRow(Integer startRow) {
		this.startRow = startRow;
	}

	public Map<String, Object> getParameterValues() {
		return parameterValues;
	}

	public void setParameterValues(Map<String, Object> parameterValues) {
		this.parameterValues = parameterValues;
	}

	public Map<String, Object> getExtraParams() {
		return extraParams;
	}

	public void setExtraParams(Map<String, Object> extraParams) {
		this.extraParams = extraParams;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public PublisherBand getPublisherBand() {
		return publisherBand;
	}

	public void setPublisherBand(PublisherBand publisherBand) {
		this.publisherBand = publisherBand;
	}

	public ScriptBean getScriptBean() {
		return scriptBean;
	}

	public void setScriptBean(ScriptBean scriptBean) {
		this.scriptBean = scriptBean;
	}

	public boolean isScheduledRun() {
		return scheduledRun;
	}

	public void setScheduledRun(boolean scheduledRun) {
		this.scheduledRun = scheduledRun;
	}

	public boolean isApplyRowLimit() {
		return applyRowLimit;
	}

	public void setApplyRowLimit(boolean applyRowLimit) {
		this.applyRowLimit = applyRowLimit;
	}

	public boolean isDashboardPart() {
		return dashboardPart;
	}

	public void setDashboardPart(boolean dashboardPart) {
		this.dashboardPart = dashboardPart;
	}

	@Override
	public String toString() {
		return "ClientQueryModel [domainId=" + domainId + ", logicalModelId=" + logicalModelId
				+ ", businessObjectId=" + businessObjectId + ", reportId=" + reportId + ", reportName="
				+ reportName + ", reportType=" + reportType + ", mode=" + mode + ", parameters=" + parameters
				+ ", selections=" + selections + ", constraints=" + constraints + ", orders=" + orders
				+ ", constraintGroup=" + constraintGroup + ", querySettings=" + querySettings + ", startRow="
				+ startRow + ", parameterValues=" + parameterValues + ", extraParams=" + extraParams + "]";
	}
}
