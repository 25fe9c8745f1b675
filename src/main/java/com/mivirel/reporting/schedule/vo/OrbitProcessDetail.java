/*
 * Flattens a process record and its user into a view object for listing process runs. The
 * two-argument constructor copies ids, times, paths and scheduler names, and it normalises status
 * and phase to capitalised lowercase. It takes the schedule id and job name only when those
 * related objects exist. The name field backs both getName and getJobName, and the status field
 * backs both getStatus and getJobStatus. The log and output path getters return only the file
 * name, while the fields keep the full path.
 */
package com.mivirel.reporting.schedule.vo;

import com.mivirel.reporting.domain.security.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class OrbitProcessDetail {

	private String name;
	private String groupName;
	private String status;
	private Long processId;
	private String phase;
	private String description;
	/**
	 * Never filled by the constructor; only setJobParams assigns it.
	 */
	private Map<String, Object> jobParams;
	private String viewLog;
	private String createdBy;
	private Date scheduleTime;
	private Date startTime;
	private Date endTime;
	private String outputFilePath;
	private String outputType;
	/**
	 * Starts as an empty list, so getOutputs returns null only after setOutputs(null).
	 */
	private List<ScheduleOutput> outputs = new ArrayList<ScheduleOutput>();
	/**
	 * Ids of adjacent processes as reported by the process; both are boxed and may be null.
	 */
	private Long nextProcessId;
	private Long prevProcessId;
	private Long scheduleId;
	private Long jobId;
	/**
	 * Filled from the job's default-locale name, not from the process itself.
	 */
	private String concurrentJobName;
	/**
	 * Scheduler name, instance name and fire instance id are copied straight from the process with
	 * no formatting.
	 */
	private String schedName;
	private String instanceName;
	private String fireInstanceId;
	
	public OrbitProcessDetail(){
		
	}
	
	/**
	 * Reads every value from process, plus the login of u for createdBy; both arguments are
	 * dereferenced unconditionally, so neither may be null. The constructor leaves groupName and
	 * description unset.
	 */
	public OrbitProcessDetail(com.mivirel.reporting.domain.Process process, User u) {
		super();
		this.processId = process.getId();
		// The process description goes into name, not description, so getDescription stays null
		// after this constructor.
		this.name = process.getDescription();
		// Lowercases, then capitalises the first letter, so "RUNNING" becomes "Running"; a null
		// value stays null instead of failing.
		this.status = process.getStatus() != null ? StringUtils.capitalize(process.getStatus().toLowerCase()) : null;
		this.phase = process.getPhase() != null ? StringUtils.capitalize(process.getPhase().toLowerCase()) : null;
		this.scheduleTime = process.getScheduleTime();
		this.startTime = process.getStartTime();
		this.endTime = process.getEndTime();
		this.outputFilePath = process.getOutputFilePath();
		this.outputType = process.getOutputType();
		this.viewLog = process.getLogFilePath();
		this.createdBy = u.getLogin();
		this.nextProcessId = process.getNextProcessId();
		this.prevProcessId = process.getPreviousProcessId();
		this.jobId = process.getJobId();
		this.schedName = process.getSchedName();
		this.instanceName = process.getInstanceName();
		this.fireInstanceId = process.getFireInstanceId();
		
		// Schedule and job are optional on the process; when either is absent, scheduleId or
		// concurrentJobName stays null.
		if(process.getSchedule() != null){
			this.scheduleId = process.getSchedule().getId();
		}
		if(process.getJob() != null){
			this.concurrentJobName = process.getJob().getDefaultLocaleName();
		}
	}

	/**
	 * Alias over the same field as getName, so setting either name changes both.
	 */
	public String getJobName() {
		return name;
	}

	public void setJobName(String jobName) {
		this.name = jobName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Reads the same field as getStatus; values set through a setter keep their casing, since only
	 * the constructor capitalises.
	 */
	public String getJobStatus() {
		return status;
	}

	public void setJobStatus(String jobStatus) {
		this.status = jobStatus;
	}

	public Map<String, Object> getJobParams() {
		return jobParams;
	}

	public void setJobParams(Map<String, Object> jobParams) {
		this.jobParams = jobParams;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Long getProcessId() {
		return processId;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	public String getPhase() {
		return phase;
	}

	public void setPhase(String phase) {
		this.phase = phase;
	}

	/**
	 * Returns only the last path segment via FilenameUtils.getName, so "/logs/run/42.log" gives
	 * "42.log". Null, empty and blank values are returned unchanged.
	 */
	public String getViewLog() {
		if (StringUtils.isNotBlank(viewLog))
			return FilenameUtils.getName(viewLog);
		else
			return viewLog;
	}

	public void setViewLog(String viewLog) {
		this.viewLog = viewLog;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getScheduleTime() {
		return scheduleTime;
	}

	public void setScheduleTime(Date scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	
	public List<ScheduleOutput> getOutputs() {
		return outputs;
	}

	public void setOutputs(List<ScheduleOutput> outputs) {
		this.outputs = outputs;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * Same trimming as getViewLog: "/out/a/report.pdf" becomes "report.pdf", while blank or null
	 * values pass through.
	 */
	public String getOutputFilePath() {
		if (StringUtils.isNotBlank(outputFilePath))
			return FilenameUtils.getName(outputFilePath);
		else
			return outputFilePath;
	}

	public void setOutputFilePath(String outputFilePath) {
		this.outputFilePath = outputFilePath;
	}

	/**
	 * @return the outputType
	 */
	public String getOutputType() {
		return outputType;
	}

	/**
	 * @param outputType the outputType to set
	 */
	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	/**
	 * @return the nextProcessId
	 */
	public Long getNextProcessId() {
		return nextProcessId;
	}

	/**
	 * @param nextProcessId the nextProcessId to set
	 */
	public void setNextProcessId(Long nextProcessId) {
		this.nextProcessId = nextProcessId;
	}

	/**
	 * @return the prevProcessId
	 */
	public Long getPrevProcessId() {
		return prevProcessId;
	}

	/**
	 * @param prevProcessId the prevProcessId to set
	 */
	public void setPrevProcessId(Long prevProcessId) {
		this.prevProcessId = prevProcessId;
	}

	/**
	 * @return the scheduleId
	 */
	public Long getScheduleId() {
		return scheduleId;
	}

	/**
	 * @param scheduleId the scheduleId to set
	 */
	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	/**
	 * @return the jobId
	 */
	public Long getJobId() {
		return jobId;
	}

	/**
	 * @param jobId the jobId to set
	 */
	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	/**
	 * @return the concurrentJobName
	 */
	public String getConcurrentJobName() {
		return concurrentJobName;
	}

	/**
	 * @param concurrentJobName the concurrentJobName to set
	 */
	public void setConcurrentJobName(String concurrentJobName) {
		this.concurrentJobName = concurrentJobName;
	}

	/**
	 * @return the schedName
	 */
	public String getSchedName() {
		return schedName;
	}

	/**
	 * @param schedName the schedName to set
	 */
	public void setSchedName(String schedName) {
		this.schedName = schedName;
	}

	/**
	 * @return the instanceName
	 */
	public String getInstanceName() {
		return instanceName;
	}

	/**
	 * @param instanceName the instanceName to set
	 */
	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	/**
	 * @return the fireInstanceId
	 */
	public String getFireInstanceId() {
		return fireInstanceId;
	}

	/**
	 * @param fireInstanceId the fireInstanceId to set
	 */
	public void setFireInstanceId(String fireInstanceId) {
		this.fireInstanceId = fireInstanceId;
	}

	@Override
	public String toString() {
		return "OrbitProcessDetail [name=" + name + ", groupName=" + groupName
				+ ", status=" + status + ", processId=" + processId
				+ ", phase=" + phase + ", description=" + description
				+ ", jobParams=" + jobParams + ", viewLog=" + viewLog
				+ ", createdBy=" + createdBy + ", scheduleTime=" + scheduleTime
				+ ", startTime=" + startTime + ", endTime=" + endTime
				+ ", outputFilePath=" + outputFilePath + ", outputType="
				+ outputType + ", outputs=" + outputs + ", nextProcessId="
				+ nextProcessId + ", prevProcessId=" + prevProcessId
				+ ", scheduleId=" + scheduleId + "]";
	}
	
}
