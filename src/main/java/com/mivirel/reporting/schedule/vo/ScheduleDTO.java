/*
 * Mutable holder that pairs an OrbitProcess with a job type given in two forms, a free-form string
 * and a JobType value; nothing here checks that the two agree.
 */
package com.mivirel.reporting.schedule.vo;

import com.mivirel.reporting.domain.metaobjects.common.JobType;

public class ScheduleDTO {

	private OrbitProcess process;
	private String jobXType;
	private JobType jobtype;

	public OrbitProcess getProcess() {
		return process;
	}

	public void setProcess(OrbitProcess process) {
		this.process = process;
	}

	public String getJobXType() {
		return jobXType;
	}

	public void setJobXType(String jobXType) {
		this.jobXType = jobXType;
	}

	public JobType getJobtype() {
		return jobtype;
	}

	public void setJobtype(JobType jobtype) {
		this.jobtype = jobtype;
	}

}
