package com.mivirel.reporting.schedule.vo;

/**
 * A job of the job catalogue, by id and name, for the process monitor's job filter.
 */
public class MonitoringJobTypeDTO {

	private Long jobId;
	private String jobName;

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
}
