/*
 * Builds a one-shot Quartz trigger that fires the job as soon as it is scheduled, with none of the
 * schedule definition, time zone, end date, misfire policy or calendar that the other builders
 * apply.
 */
package com.mivirel.reporting.schedule.trigger.builder;

import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.schedule.enums.TriggerType;
import com.mivirel.reporting.schedule.util.SchedulerUtils;

import org.quartz.JobDataMap;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RunNowTriggerBuilder extends OrbitTriggerBuilder {
	
	private static final Logger logger = LoggerFactory.getLogger(RunNowTriggerBuilder.class);
	
	@Override
	public TriggerType getType() {
		return TriggerType.RUN_NOW;
	}

	@Override
	public Trigger buildTrigger(JobInfo jobInfo) {
		
		JobDataMap dataMap = SchedulerUtils.getJobDataMap(jobInfo);
		
		// Trigger name built from the process id and the job name
		String identity = jobInfo.getProcessId()+"_"+jobInfo.getJobName();
		String jobName = jobInfo.getJobName();
		int priority = jobInfo.getPriority();
				
		logger.debug("JobName : {}", jobName);
		logger.debug("Trigger Name : {}",identity);
		logger.debug("Priority : {}",priority);
		
		// startNow with no schedule gives a trigger that fires once. The identity depends only on
		// process id and job name, so process 42 with job daily always yields key 42_daily in the
		// default group.
		return TriggerBuilder.newTrigger()
				.forJob(jobInfo.getJobKey())
				.withIdentity(identity)
				.usingJobData(dataMap)
				.startNow()
				.withDescription(jobName)
				.withPriority(priority)
				.build();
	}
	
}
