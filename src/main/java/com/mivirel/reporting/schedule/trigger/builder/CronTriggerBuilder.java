/*
 * Builds a Quartz cron trigger from the schedule definition's cron expression, evaluated in the
 * time zone derived from the process offset. buildTrigger collects the start, end, priority,
 * description and misfire policy. buildCronScheduleBuilder parses the expression and sets the
 * misfire instruction, then the optional key and calendar are applied before build. The first fire
 * is the first cron match at or after the start date.
 */
package com.mivirel.reporting.schedule.trigger.builder;

import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.schedule.enums.MissFirePolicyType;
import com.mivirel.reporting.schedule.enums.TriggerType;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.CronExpressionDefinition;

import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CronTriggerBuilder extends OrbitTriggerBuilder {
	
	private static final Logger logger = LoggerFactory.getLogger(CronTriggerBuilder.class);
	
	@Override
	public TriggerType getType() {
		return TriggerType.CRON;
	}

	@Override
	public Trigger buildTrigger(JobInfo jobInfo) {
	
		CronExpressionDefinition scheduleDef = jobInfo.getCronExpDef();
		
		String jobName = jobInfo.getJobName();
		String triggerKey = jobInfo.getTriggerKey();
		// TimeZone.getTimeZone falls back to GMT for an unrecognised ID, so the expression is then
		// read in GMT.
		TimeZone timeZone = TimeZone.getTimeZone(jobInfo.getOrbitProcess().getOffset());
		MissFirePolicyType missFireType = scheduleDef.getMissFireType();
		
		Date triggerStartTime = new Date(scheduleDef.getStartDate());
		Date triggerEndTime = scheduleDef.getEndDate() != null ? new Date(scheduleDef.getEndDate()) : null;
		int priority = jobInfo.getPriority();
		
		logger.info("Building trigger started with following details...");
		logger.info("Expression : {}", scheduleDef.getCronExpression());
		logger.info("MissFireType : {}", missFireType);
		logger.info(TRIGGER_START_TIME, triggerStartTime);
		logger.info(TRIGGER_END_TIME, triggerEndTime);
		logger.info("JobName : {}", jobName);
		logger.info("Priority : {}", priority);
		logger.info("TriggerName : {}", triggerKey);
		logger.info(TIME_ZONE_FROM_OFFSET, timeZone);
		String triggerDescription = jobInfo.getTriggerName();
		
		// The description falls back to the job name when no trigger name is given.
		if(triggerDescription == null){
			triggerDescription = jobName;
		}
		
		
		TriggerBuilder<CronTrigger> cronTriggerBuilder = TriggerBuilder.newTrigger()
				.startAt(triggerStartTime)
				.forJob(jobInfo.getJobKey())
				.usingJobData(SchedulerUtils.getJobDataMap(jobInfo))
				.withDescription(triggerDescription)
				.withSchedule(buildCronScheduleBuilder(scheduleDef, timeZone, missFireType)).endAt(triggerEndTime)
				.withPriority(priority);
		
		// When the key is blank, Quartz assigns a generated unique key.
		if(!StringUtils.isEmpty(triggerKey))
			cronTriggerBuilder.withIdentity(SchedulerUtils.getTriggerKeyFromKey(triggerKey));

		if(!StringUtils.isEmpty(jobInfo.getCalendarName()))
			cronTriggerBuilder.modifiedByCalendar(jobInfo.getCalendarName());

		return cronTriggerBuilder.build();
	}

	private CronScheduleBuilder buildCronScheduleBuilder(CronExpressionDefinition cronExpDef, TimeZone timeZone, MissFirePolicyType misFireType) {

		 // cronSchedule parses at once and throws a RuntimeException on bad syntax, failing the
		 // whole build; the base getExecutionTimes catches it and returns an empty list. For
		 // example, 0 0 6 ? * MON-FRI fires at 06:00 each weekday in the zone.
		 CronScheduleBuilder cronScheduleBuilder = CronScheduleBuilder.cronSchedule(cronExpDef.getCronExpression()).inTimeZone(timeZone);
		 
		 // IGNORE waits for the next match, and RUNALL runs all missed fires at once. RUNONCE, any
		 // other value or null fires one catch-up run and then follows the expression.
		 if(misFireType != null) {
		
			 switch(misFireType) {
			 
				 case IGNORE :	
					 cronScheduleBuilder.withMisfireHandlingInstructionDoNothing();
					 break;
				 case RUNALL :	
					 cronScheduleBuilder.withMisfireHandlingInstructionIgnoreMisfires();
					 break;
				 case RUNONCE :	
					 cronScheduleBuilder.withMisfireHandlingInstructionFireAndProceed();
					 break;
				 default :	
					 cronScheduleBuilder.withMisfireHandlingInstructionFireAndProceed();
					 break;
			 }
		}
		else {
			cronScheduleBuilder.withMisfireHandlingInstructionFireAndProceed();
		}
		
		return cronScheduleBuilder;

	}
 
}
