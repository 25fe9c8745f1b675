/*
 * Builds a Quartz trigger that fires on an explicit list of dates from the schedule definition,
 * using OrbitCalendarScheduleBuilder for the schedule. buildTrigger gathers the start, end,
 * priority, zone and misfire policy from the JobInfo and passes the dates, zone and policy to
 * buildCalScheduleBuilder. It then applies the optional key and calendar, the same steps the cron
 * and calendar-interval builders follow.
 */
package com.mivirel.reporting.schedule.trigger.builder;

import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.schedule.enums.MissFirePolicyType;
import com.mivirel.reporting.schedule.enums.TriggerType;
import com.mivirel.reporting.schedule.trigger.OrbitCalendarDate;
import com.mivirel.reporting.schedule.trigger.OrbitCalendarScheduleBuilder;
import com.mivirel.reporting.schedule.trigger.OrbitCalendarTrigger;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.CronExpressionDefinition;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CalendarTriggerBuilder extends OrbitTriggerBuilder {
		
	private static final Logger logger = LoggerFactory.getLogger(CalendarTriggerBuilder.class);
	
	@Override
	public TriggerType getType() {
		return TriggerType.CALENDAR;
	}

	@Override
	public Trigger buildTrigger(JobInfo jobInfo) {
	
		CronExpressionDefinition scheduleDef = jobInfo.getCronExpDef();
		
		String jobName = jobInfo.getJobName();
		String triggerKey = jobInfo.getTriggerKey();
		// The zone is derived from the process offset and passed to the schedule builder with the
		// dates; TimeZone.getTimeZone returns GMT for an ID it cannot recognise.
		TimeZone timeZone = TimeZone.getTimeZone(jobInfo.getOrbitProcess().getOffset());
		MissFirePolicyType missFireType = scheduleDef.getMissFireType();
		
		Date triggerStartTime = new Date(scheduleDef.getStartDate());
		// A null end date reaches endAt as null, which sets no end time.
		Date triggerEndTime = scheduleDef.getEndDate() != null ? new Date(scheduleDef.getEndDate()) : null;
		int priority = jobInfo.getPriority();
		// The date list is passed on as given; it is also logged whole in buildCalScheduleBuilder,
		// so a long list makes a long log line.
		List<OrbitCalendarDate> dates = scheduleDef.getDates();
		
		logger.info("Building trigger started with following details...");
		logger.info("MissFireType : {}", missFireType);
		logger.info(TRIGGER_START_TIME, triggerStartTime);
		logger.info(TRIGGER_END_TIME, triggerEndTime);
		logger.info("JobName : {}", jobName);
		logger.info("Priority : {}", priority);
		logger.info("TriggerName : {}", triggerKey);
		logger.info(TIME_ZONE_FROM_OFFSET, timeZone);
		String triggerDescription = jobInfo.getTriggerName();
		
		// The trigger name serves only as the description, and the job name is used when none was
		// set.
		if(triggerDescription == null){
			triggerDescription = jobName;
		}
		
		TriggerBuilder<OrbitCalendarTrigger> calTriggerBuilder = TriggerBuilder.newTrigger()
				.startAt(triggerStartTime)
				.forJob(jobInfo.getJobKey())
				.usingJobData(SchedulerUtils.getJobDataMap(jobInfo))
				.withDescription(triggerDescription)
				.withSchedule(buildCalScheduleBuilder(dates, timeZone, missFireType)).endAt(triggerEndTime)
				.withPriority(priority);
		
		// With no key set, Quartz generates a unique one, so every build with a blank triggerKey
		// yields a different identity.
		if(!StringUtils.isEmpty(triggerKey))
			calTriggerBuilder.withIdentity(SchedulerUtils.getTriggerKeyFromKey(triggerKey));

		// The named calendar further removes its excluded times from the date list's fires.
		if(!StringUtils.isEmpty(jobInfo.getCalendarName()))
			calTriggerBuilder.modifiedByCalendar(jobInfo.getCalendarName());
		
		return calTriggerBuilder.build();
	}

	private OrbitCalendarScheduleBuilder buildCalScheduleBuilder(List<OrbitCalendarDate> dates, TimeZone timeZone, MissFirePolicyType misFireType) {

		logger.info("Dates : {}", dates);
		OrbitCalendarScheduleBuilder calScheduleBuilder = OrbitCalendarScheduleBuilder.withdates(dates).inTimeZone(timeZone);
		 
		// IGNORE selects do-nothing and RUNALL selects ignore-misfires. RUNONCE, any other policy
		// or a null policy falls to fire-and-proceed, the same mapping the cron and
		// calendar-interval builders use.
		if(misFireType != null) {
		
			 switch(misFireType) {
			 
				 case IGNORE :	
					 calScheduleBuilder.withMisfireHandlingInstructionDoNothing();
					 break;
				 case RUNALL :	
					 calScheduleBuilder.withMisfireHandlingInstructionIgnoreMisfires();
					 break;
				 case RUNONCE :	
					 calScheduleBuilder.withMisfireHandlingInstructionFireAndProceed();
					 break;
				 default :	
					 calScheduleBuilder.withMisfireHandlingInstructionFireAndProceed();
					 break;
			 }
		}
		else {
			calScheduleBuilder.withMisfireHandlingInstructionFireAndProceed();
		}
		return calScheduleBuilder;

	}
}
