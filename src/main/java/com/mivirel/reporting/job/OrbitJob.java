/*
 * Builds a Quartz JobDetail for a job class under the identity (jobKey, groupName) and keeps the
 * pieces used to build it. The constructor copies the given data into its own JobDataMap, then
 * builds a durable, recovery-requesting job whose description is the trimmed name.
 */
package com.mivirel.reporting.job;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrbitJob implements Serializable {

	private static final long serialVersionUID = 1L;
	private final Logger logger = LoggerFactory.getLogger(OrbitJob.class);

	private String name;
	private String jobKey;
	private String groupName;
	private JobDetail jobDetail;
	private JobDataMap jobDataMap = new JobDataMap();
	public OrbitJob(String jobKey, String jobName, String groupName, Class<? extends Job> clazz, Map<? extends String, ?> jobDataMap) {
		this.jobKey = jobKey;
		// The name is cut to at most 249 characters, so a 300-character name keeps its first 249.
		// A null name stays null.
		this.name = StringUtils.substring(jobName, 0, 249);
		this.groupName = groupName;
		if(jobDataMap != null){
			this.jobDataMap.putAll(jobDataMap);	
		}
		
		// jobDetail is built once, here. setJobDataMap later replaces only the map returned by
		// getJobDataMap and does not rebuild the job detail.
		this.jobDetail = buildJob(jobKey, name, groupName, clazz);
		logger.debug("Job created successfully with the key :{}", this.jobDetail.getKey());
	}
	
	public OrbitJob(String jobKey, String jobName, String groupName,Class<? extends Job> clazz) {
		this(jobKey, jobName,groupName, clazz,null);
	}

	private JobDetail buildJob(String jobKey, String jobName,String groupName, Class<? extends Job> clazz) {
		return JobBuilder.newJob(clazz)
			.usingJobData(jobDataMap)
			.withIdentity(JobKey.jobKey(jobKey, groupName)).withDescription(jobName)
			.storeDurably(true).requestRecovery(true).build();
	}
	
	public String getName() {
		return name;
	}
	
	public String getGroupName(){
		return groupName;
	}

	public String getJobKey() {
		return jobKey;
	}

	public JobDetail getJobDetail() {
		return jobDetail;
	}
	
	/**
	 * Builds a new key equal to the one set on jobDetail.
	 */
	public JobKey getKey(){
		return JobKey.jobKey(jobKey, groupName);
	}

	public JobDataMap getJobDataMap() {
		return jobDataMap;
	}

	public void setJobDataMap(JobDataMap jobDataMap) {
		this.jobDataMap = jobDataMap;
	}
}
