/*
 * Describes a job: the name of its class, a job xtype string, a hidden flag and a JobType value,
 * each held without checks.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

import com.mivirel.reporting.domain.metaobjects.common.JobType;

public class TransJob extends TransMetaObject {
	private static final long serialVersionUID = 1L;
	private String jobClass;
	private String jobXtype;
	/**
	 * A Boolean object, so it can be true, false or null, and callers that unbox it must handle
	 * null.
	 */
	private Boolean hidden;
	private JobType jobType;
	
	public String getJobClass() {
		return jobClass;
	}
	public void setJobClass(String jobClass) {
		this.jobClass = jobClass;
	}
	public String getJobXtype() {
		return jobXtype;
	}
	public void setJobXtype(String jobXtype) {
		this.jobXtype = jobXtype;
	}
	public Boolean getHidden() {
		return hidden;
	}
	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}
	public JobType getJobType() {
		return jobType;
	}
	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}
	@Override
	public String toString() {
		// Leaves out super.toString(), so inherited meta object fields do not show up in this
		// output.
		return "TransJob [jobClass=" + jobClass + ", jobXtype=" + jobXtype + ", hidden=" + hidden + ", jobType="
				+ jobType + "]";
	}
	

}
