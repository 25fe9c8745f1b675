/*
 * Turns a job's schedule definition into a Quartz calendar-interval trigger, which repeats every N
 * days, hours, minutes, weeks, months or years counted on the calendar of the job's time zone.
 * buildTrigger reads the start, end, priority, zone and misfire policy from the JobInfo. It hands
 * the repeat rule to buildCalendarIntervalTrigger, which maps the RepeatType through
 * getIntervalUnit. The inherited getExecutionTimes calls buildTrigger to preview fire times, so
 * changes here also change those previews.
 */
package com.mivirel.reporting.schedule.trigger.builder;

import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.schedule.enums.MissFirePolicyType;
import com.mivirel.reporting.schedule.enums.RepeatType;
import com.mivirel.reporting.schedule.enums.TriggerType;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.CalnedarInterval;
import com.mivirel.reporting.schedule.vo.CronExpressionDefinition;

import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.CalendarIntervalTrigger;
import org.quartz.DateBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CalendarIntervalTriggerBuilder extends OrbitTriggerBuilder {
	
	private static final Logger logger = LoggerFactory.getLogger(CalendarIntervalTriggerBuilder.class);
	
	@Override
	public TriggerType getType() {
		return TriggerType.CALENDAR_INTERVAL;
	}

	@Override
	public Trigger buildTrigger(JobInfo jobInfo) {
	
		CronExpressionDefinition scheduleDef = jobInfo.getCronExpDef();
		
		String jobName = jobInfo.getJobName();
		String triggerKey = jobInfo.getTriggerKey();
		// The zone comes from the process offset, not from the schedule definition;
		// TimeZone.getTimeZone falls back to GMT for an ID it cannot recognise, so an unreadable
		// offset yields GMT-based fire times rather than an error.
		TimeZone timeZone = TimeZone.getTimeZone(jobInfo.getOrbitProcess().getOffset());
		MissFirePolicyType missFireType = scheduleDef.getMissFireType();
		
		Date triggerStartTime = new Date(scheduleDef.getStartDate());
		// A missing end date becomes null, which endAt treats as no end, so the trigger repeats
		// indefinitely.
		Date triggerEndTime = scheduleDef.getEndDate() != null ? new Date(scheduleDef.getEndDate()) : null;
		int priority = jobInfo.getPriority();
		
		logger.info("Building trigger started with following details...");
		logger.info("MissFireType : {}", missFireType);
		logger.info(TRIGGER_START_TIME, triggerStartTime);
		logger.info(TRIGGER_END_TIME, triggerEndTime);
		logger.info("JobName : {}", jobName);
		logger.info("Priority : {}", priority);
		logger.info("TriggerName : {}", triggerKey);
		logger.info(TIME_ZONE_FROM_OFFSET, timeZone);
		String triggerDescription = jobInfo.getTriggerName();
		
		// The trigger name serves only as the description; the job name stands in when none was
		// given.
		if(triggerDescription == null){
			triggerDescription = jobName;
		}
		
		TriggerBuilder<CalendarIntervalTrigger> trigger = TriggerBuilder.newTrigger()
			.forJob(jobInfo.getJobKey())
			.startAt(triggerStartTime)
			.forJob(jobInfo.getJobKey())
			.usingJobData(SchedulerUtils.getJobDataMap(jobInfo)).withDescription(triggerDescription)
			.withSchedule(this.buildCalendarIntervalTrigger(scheduleDef.getCalendarInterval(), timeZone, missFireType))
			.endAt(triggerEndTime)
			.withPriority(priority);
		
		// Without an explicit key Quartz generates a unique one, so a blank triggerKey gives a
		// fresh identity on every build.
		if(!StringUtils.isEmpty(triggerKey))
			trigger.withIdentity(SchedulerUtils.getTriggerKeyFromKey(triggerKey));

		// The named calendar removes its excluded times from the fire schedule.
		if(!StringUtils.isEmpty(jobInfo.getCalendarName()))
			trigger.modifiedByCalendar(jobInfo.getCalendarName());
		
		return trigger.build();
	}

	private CalendarIntervalScheduleBuilder buildCalendarIntervalTrigger(CalnedarInterval calendarInterval, TimeZone timeZone, MissFirePolicyType misFireType) {

		// Intervals are counted in the given zone: with HOURS and a repeat value of 2 starting at
		// 09:00, fires land at 09:00, 11:00 and 13:00 local time.
		DateBuilder.IntervalUnit intervalUnit = getIntervalUnit(calendarInterval.getRepeatType());
		logger.info(TIME_ZONE_FROM_OFFSET, timeZone);
		logger.info("Repeat Value : {}", calendarInterval.getRepeatValue());
		logger.info("Repeat Type : {}", intervalUnit);
		logger.info("SkipDay If Hour DoesNot Exist : {}", calendarInterval.isSkipDayIfHourDoesNotExist());
		logger.info("Preserve Hour Of Day Across Day light Savings() : {}", calendarInterval.isPreserveHourOfDayAcrossDaylightSavings());

		 CalendarIntervalScheduleBuilder calendarIntervalScheduleBuilder = CalendarIntervalScheduleBuilder.calendarIntervalSchedule();
		 // For day-or-longer intervals, preserveHourOfDay keeps fires on the same wall-clock hour
		 // across daylight-saving changes. skipDayIfHourDoesNotExist drops a day whose hour falls
		 // in the spring-forward gap.
		 calendarIntervalScheduleBuilder
		 .inTimeZone(timeZone)
		 .preserveHourOfDayAcrossDaylightSavings(calendarInterval.isPreserveHourOfDayAcrossDaylightSavings())
		 .skipDayIfHourDoesNotExist(calendarInterval.isSkipDayIfHourDoesNotExist())
		 .withInterval(calendarInterval.getRepeatValue(), intervalUnit);
		 
		 // IGNORE skips missed fires until the next scheduled time, and RUNALL runs every missed
		 // occurrence as soon as possible. RUNONCE, any other policy or a null policy fires one
		 // catch-up run and then resumes.
		 if(misFireType != null) {
		
			 switch(misFireType) {
			 
				 case IGNORE :	
					 calendarIntervalScheduleBuilder.withMisfireHandlingInstructionDoNothing();
					 break;
				 case RUNALL :	
					 calendarIntervalScheduleBuilder.withMisfireHandlingInstructionIgnoreMisfires();
					 break;
				 case RUNONCE :	
					 calendarIntervalScheduleBuilder.withMisfireHandlingInstructionFireAndProceed();
					 break;
				 default :	
					 calendarIntervalScheduleBuilder.withMisfireHandlingInstructionFireAndProceed();
					 break;
			 }
		}
		else {
			calendarIntervalScheduleBuilder.withMisfireHandlingInstructionFireAndProceed();
		}
		
		return calendarIntervalScheduleBuilder;

	}
	
	/**
	 * Any RepeatType constant not listed falls back to DAY; a null repeatType throws
	 * NullPointerException at the switch.
	 */
	static DateBuilder.IntervalUnit getIntervalUnit(RepeatType repeatType) {
		
		DateBuilder.IntervalUnit unit = null;
		
		switch(repeatType) {
		
			case DAYS : unit = DateBuilder.IntervalUnit.DAY; break;
			case HOURS : unit = DateBuilder.IntervalUnit.HOUR; break;
			case MINUTES : unit = DateBuilder.IntervalUnit.MINUTE; break;
			case MONTHS : unit = DateBuilder.IntervalUnit.MONTH; break;
			case WEEKS : unit= DateBuilder.IntervalUnit.WEEK; break;
			case YEARS : unit= DateBuilder.IntervalUnit.YEAR; break;
			default : unit = DateBuilder.IntervalUnit.DAY; break;
		}
		
		return unit;
	}
}
