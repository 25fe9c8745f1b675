/*
 * Carries process search filters from the client to the search code as plain fields with getters
 * and setters and no logic of its own. No value is checked or parsed here, so whatever reads the
 * filter has to turn the time and owner texts into dates and ids itself.
 */
package com.mivirel.reporting.schedule.vo;

/**
 * Process search filters as the client sends them; a null field does not filter. The times and the
 * owner are in the UI search format that Util reads (owner -1000 means not the logged-in user).
 */
public class ProcessSearchDTO {

	private Long processId;
	private String name;
	private Long jobId;
	private String phase;
	private String status;
	/**
	 * Kept as text rather than a Date because it arrives in the UI search format; endTime is kept
	 * the same way.
	 */
	private String startTime;
	private String endTime;
	/**
	 * A String rather than a Long, so a value such as -1000 arrives as the text "-1000" and has to
	 * be parsed before it can be compared with user ids.
	 */
	private String owner;
	private Long scheduleId;
	private String outputType;
	private Long reportId;
	private Long metaObjectId;

	public Long getProcessId() {
		return processId;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public String getPhase() {
		return phase;
	}

	public void setPhase(String phase) {
		this.phase = phase;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Long getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public Long getMetaObjectId() {
		return metaObjectId;
	}

	public void setMetaObjectId(Long metaObjectId) {
		this.metaObjectId = metaObjectId;
	}
}
