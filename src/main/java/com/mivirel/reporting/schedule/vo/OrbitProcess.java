package com.mivirel.reporting.schedule.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.mivirel.reporting.dto.query.ClientQueryModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A job submitted to run now or on a schedule: which job, for whom, with which parameters, when
 * (scheduleInfo), what it produces (outputs, each with its deliveries) and whom it notifies. It is
 * stored serialized in Process.details, travels in the Quartz job data under "orbitProcess" and
 * as JSON to the scheduler node.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OrbitProcess implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Name shown for the process and its schedule.
	 */
	private String jobName;
	/**
	 * Class of the Quartz job that runs the process.
	 */
	private String jobClass;
	/**
	 * Quartz job key; when blank the job class is used.
	 */
	private String jobKey;
	/**
	 * Job catalogue (ConcurrentJob) entry.
	 */
	private Long jobId;
	private String description;
	private Long userId;
	private Long tenantId;
	private Long reportId;
	/**
	 * Report run in place of reportId when positive.
	 */
	private Long insightReportId;
	/**
	 * Meta object the job works on, for jobs that are not reports.
	 */
	private Long metaobjectId;
	private String reportType;
	/**
	 * Time zone id of the client, in which the schedule is read.
	 */
	private String offset;
	/**
	 * Quartz trigger priority.
	 */
	private int priority = 5;
	/**
	 * Schedule calendar whose dates are excluded.
	 */
	private String calendarName;
	private ScheduleInfo scheduleInfo;
	/**
	 * Starts empty: a new process gets its outputs added to this list.
	 */
	private List<ScheduleOutput> outputs = new ArrayList<>();
	private List<Notification> notifications;
	/**
	 * Parameters of the job, e.g. reportParams, clientQueryModel.
	 */
	private Map<String, Object> jobParams;
	/**
	 * Job data of the single-task jobs (e-mail, FTP...).
	 */
	private Map<String, Object> dataMap;
	private String serverUrl;
	private String outputFilePath;
	private String nextRun;
	/**
	 * Epoch milliseconds as text; empty when not given.
	 */
	private String schStartDate;
	/**
	 * Epoch milliseconds as text; empty when not given.
	 */
	private String schEndDate;
	private String cronExp;
	private Boolean exportJob;
	/**
	 * Date parameters move on with each run.
	 */
	private Boolean dateIncrement;
	/**
	 * A run goes ahead only when validateClientQueryModel returns a row.
	 */
	private Boolean validateCondition;
	private ClientQueryModel validateClientQueryModel;

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getJobClass() {
		return jobClass;
	}

	public void setJobClass(String jobClass) {
		this.jobClass = jobClass;
	}

	public String getJobKey() {
		return jobKey;
	}

	public void setJobKey(String jobKey) {
		this.jobKey = jobKey;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public Long getInsightReportId() {
		return insightReportId;
	}

	public void setInsightReportId(Long insightReportId) {
		this.insightReportId = insightReportId;
	}

	public Long getMetaobjectId() {
		return metaobjectId;
	}

	public void setMetaobjectId(Long metaobjectId) {
		this.metaobjectId = metaobjectId;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getOffset() {
		return offset;
	}

	public void setOffset(String offset) {
		this.offset = offset;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getCalendarName() {
		return calendarName;
	}

	public void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
	}

	public ScheduleInfo getScheduleInfo() {
		return scheduleInfo;
	}

	public void setScheduleInfo(ScheduleInfo scheduleInfo) {
		this.scheduleInfo = scheduleInfo;
	}

	public List<ScheduleOutput> getOutputs() {
		return outputs;
	}

	public void setOutputs(List<ScheduleOutput> outputs) {
		this.outputs = outputs;
	}

	public List<Notification> getNotifications() {
		return notifications;
	}

	public void setNotifications(List<Notification> notifications) {
		this.notifications = notifications;
	}

	public Map<String, Object> getJobParams() {
		return jobParams;
	}

	public void setJobParams(Map<String, Object> jobParams) {
		this.jobParams = jobParams;
	}

	public Map<String, Object> getDataMap() {
		return dataMap;
	}

	public void setDataMap(Map<String, Object> dataMap) {
		this.dataMap = dataMap;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getOutputFilePath() {
		return outputFilePath;
	}

	public void setOutputFilePath(String outputFilePath) {
		this.outputFilePath = outputFilePath;
	}

	public String getNextRun() {
		return nextRun;
	}

	public void setNextRun(String nextRun) {
		this.nextRun = nextRun;
	}

	public String getSchStartDate() {
		return schStartDate;
	}

	public void setSchStartDate(String schStartDate) {
		this.schStartDate = schStartDate;
	}

	public String getSchEndDate() {
		return schEndDate;
	}

	public void setSchEndDate(String schEndDate) {
		this.schEndDate = schEndDate;
	}

	public String getCronExp() {
		return cronExp;
	}

	public void setCronExp(String cronExp) {
		this.cronExp = cronExp;
	}

	public Boolean getExportJob() {
		return exportJob;
	}

	public void setExportJob(Boolean exportJob) {
		this.exportJob = exportJob;
	}

	public Boolean getDateIncrement() {
		return dateIncrement;
	}

	public void setDateIncrement(Boolean dateIncrement) {
		this.dateIncrement = dateIncrement;
	}

	public Boolean getValidateCondition() {
		return validateCondition;
	}

	public void setValidateCondition(Boolean validateCondition) {
		this.validateCondition = validateCondition;
	}

	public ClientQueryModel getValidateClientQueryModel() {
		return validateClientQueryModel;
	}

	public void setValidateClientQueryModel(ClientQueryModel validateClientQueryModel) {
		this.validateClientQueryModel = validateClientQueryModel;
	}
}
