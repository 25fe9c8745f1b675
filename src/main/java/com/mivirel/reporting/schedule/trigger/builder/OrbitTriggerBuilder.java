package com.mivirel.reporting.schedule.trigger.builder;

import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.schedule.enums.TriggerType;
import com.mivirel.reporting.schedule.service.ScheduleCalendarService;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.CronExpressionDefinition;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import org.quartz.Calendar;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Base for the per-type trigger builders; each subclass builds the Quartz trigger for one
 * TriggerType.
 */
@Component
public abstract class OrbitTriggerBuilder {
	
	private static final Logger logger = LoggerFactory.getLogger(OrbitTriggerBuilder.class);
	
	/**
	 * SLF4J patterns with one placeholder each, shared by the subclasses' log lines.
	 */
	public static final String NO_OF_EVENTS = "NoOfEvents : {}";

	public static final String TRIGGER_START_TIME = "TriggerStartTime : {}";

	public static final String TRIGGER_END_TIME = "TriggerEndTime : {}";

	public static final String TIME_ZONE_FROM_OFFSET = "TimeZoneFromOffset : {}";
	
	/* Calendar service is used to fetch the calendar definition associated with the job
	 * to derive the exact fire times*/
	
	@Autowired
	private ScheduleCalendarService scheduleCalendarService;
	
	/*When the job will be maintained in quartz, the quartz process needs few arguments to know 
	 *when to start,what to run,how to run,when to stop*/
	
	/*Start, end, job type, job data map, date map, calendar name, priority, on mis-fire instruction*/
	
	public abstract Trigger buildTrigger(JobInfo jobInfo);
	
	/**
	 * Identifies the TriggerType this builder handles.
	 */
	public abstract TriggerType getType();
	
	/**
	 * Returns the next noOfEvents fire times of the trigger this builder would create, taking the
	 * end date and the job's calendar into account. Failures are logged, never thrown.
	 */
	public List<Long> getExecutionTimes(JobInfo jobInfo,int noOfEvents)
	{
		
		CronExpressionDefinition scheduleDef = jobInfo.getCronExpDef();
		TimeZone timeZone = TimeZone.getTimeZone(jobInfo.getOrbitProcess().getOffset());
		Date triggerStartTime = new Date(scheduleDef.getStartDate());
		Date triggerEndTime = jobInfo.getCronExpDef().getEndDate() != null ? new Date(jobInfo.getCronExpDef().getEndDate()) : null;
		
		logger.debug("getting next firetimes for job");
		logger.debug(TRIGGER_START_TIME, triggerStartTime);
		logger.debug(TRIGGER_END_TIME, triggerEndTime);
		logger.debug(TIME_ZONE_FROM_OFFSET, timeZone);
		logger.debug(NO_OF_EVENTS, noOfEvents);
		
		List<Long> fireEvents = new ArrayList<>();
		
		// Used only in the log messages below.
		String cronExpression = jobInfo.getCronExpDef().getCronExpression();
		
		// fireEvents is assigned only on success, so any exception leaves the empty list as the
		// result.
		try {
			Trigger trigger  = buildTrigger(jobInfo);
			Calendar calendarDefnition = scheduleCalendarService.getCalendarDefnition(jobInfo.getCalendarName());
		   fireEvents = SchedulerUtils.getNextFireEvents(noOfEvents, triggerEndTime, calendarDefnition, trigger);
						
		}catch(NoSuchElementException ex){
			logger.debug("No further fire event found for: {}", cronExpression, ex); 

		}
		catch(Exception ex){
			logger.error("There is an error translating the cron expression : {}", cronExpression, ex); 
			
		}
		
		return fireEvents;
	}
	

	
}
