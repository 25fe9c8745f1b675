/*
 * Stateless static helpers for the scheduling code. They fill a job's data map with entries that
 * depend on its job type and convert repeat units to seconds. They list upcoming fire times while
 * skipping times an exclusion calendar rejects, and resolve time zones from minute offsets or zone
 * IDs. They also summarise a Quartz trigger as a TriggerDetail, turn "group.name" strings back
 * into TriggerKeys, and build a chain of Quartz calendars from a DTO. getFireEvents depends on
 * getNextFireTime to apply the calendar, and the calendar it accepts is the Quartz Calendar type
 * that buildCalendar returns.
 */
package com.mivirel.reporting.schedule.util;

import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.schedule.enums.MissFirePolicyType;
import com.mivirel.reporting.schedule.enums.RepeatType;
import com.mivirel.reporting.schedule.enums.TriggerType;
import com.mivirel.reporting.schedule.trigger.OrbitCalendarTrigger;
import com.mivirel.reporting.schedule.vo.CalendarDate;
import com.mivirel.reporting.schedule.vo.ScheduleCalendarDTO;
import com.mivirel.reporting.schedule.vo.TriggerDetail;

import java.text.ParseException;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.Calendar;
import org.quartz.CalendarIntervalTrigger;
import org.quartz.CronTrigger;
import org.quartz.DateBuilder;
import org.quartz.JobDataMap;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.calendar.AnnualCalendar;
import org.quartz.impl.calendar.BaseCalendar;
import org.quartz.impl.calendar.CronCalendar;
import org.quartz.impl.calendar.HolidayCalendar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulerUtils {

    /**
     * Throwing here means even a reflective call cannot create an instance.
     */
    private SchedulerUtils() {
        throw new IllegalStateException("Utility class");
    }

    private static final Logger logger = LoggerFactory.getLogger(SchedulerUtils.class);

    /**
     *
     * @param jobInfo
     * @return JobDataMap
     */
    public static JobDataMap getJobDataMap(JobInfo jobInfo) {
        // Entries are added to the map that jobInfo supplies, and that same map object is
        // returned. Calling this twice rewrites the same keys.
        JobDataMap jobDataMap = jobInfo.getJobDataMap();
        jobDataMap.put("orbitProcess",jobInfo.getOrbitProcess());
        if (jobInfo.getProcessId() != null) {
            jobDataMap.put("processId",jobInfo.getProcessId());
        }
        // A null job data type makes this enum switch throw a NullPointerException. Every email
        // case requires non-null tokens. Each one stores the tokens, a template, the recipient
        // taken from the "toEmail" token and the process id as emailJobId, and sets both flags to
        // TRUE. The cases differ only in where the template comes from. Types not listed get only
        // orbitProcess and, when present, processId.
        switch(jobInfo.getJobDataType()){

            case LICENSE_MONITORING:
            case TENANT_CONTROLLER:
                jobDataMap.put("tokens", jobInfo.getTokens());
                // For these two types the template path comes from the tokens instead of being
                // fixed here.
                jobDataMap.put("emailTemplate", jobInfo.getTokens().get("emailTemplate"));
                jobDataMap.put("toEmail", jobInfo.getTokens().get("toEmail"));
                jobDataMap.put("emailJobId",jobInfo.getProcessId());
                jobDataMap.put("NO_NOTIFICATION",Boolean.TRUE);
                jobDataMap.put("NO_SECURITY",Boolean.TRUE);
            break;

            case REGISTRATION_CONFIRM:
            case  USER_CNTR_SEND_USERDETAILS:
                jobDataMap.put("tokens", jobInfo.getTokens());
                jobDataMap.put("emailTemplate", "email_templates/login_credentials.html");
                jobDataMap.put("toEmail", jobInfo.getTokens().get("toEmail") );
                jobDataMap.put("emailJobId",jobInfo.getProcessId());
                jobDataMap.put("NO_NOTIFICATION",Boolean.TRUE);
                jobDataMap.put("NO_SECURITY",Boolean.TRUE);
            break;
            
            case USER_CNTR_SEND_RESET_USERDETAILS:
                jobDataMap.put("tokens", jobInfo.getTokens());
                jobDataMap.put("emailTemplate", "email_templates/password_change_request.html");
                jobDataMap.put("toEmail", jobInfo.getTokens().get("toEmail") );
                jobDataMap.put("emailJobId",jobInfo.getProcessId());
                jobDataMap.put("NO_NOTIFICATION",Boolean.TRUE);
                jobDataMap.put("NO_SECURITY",Boolean.TRUE);
            break;
            
            case SAML_USER_CNTR_SEND_USERACTIVATION:
                jobDataMap.put("tokens", jobInfo.getTokens());
                jobDataMap.put("emailTemplate", "email_templates/saml_user_activation.html");
                jobDataMap.put("toEmail", jobInfo.getTokens().get("toEmail") );
                jobDataMap.put("emailJobId",jobInfo.getProcessId());
                jobDataMap.put("NO_NOTIFICATION",Boolean.TRUE);
                jobDataMap.put("NO_SECURITY",Boolean.TRUE);
            break;

            case USER_CNTR_SEND_USERACTIVATION:
                jobDataMap.put("tokens", jobInfo.getTokens());
                jobDataMap.put("emailTemplate", "email_templates/user_activation.html");
                jobDataMap.put("toEmail", jobInfo.getTokens().get("toEmail") );
                jobDataMap.put("emailJobId",jobInfo.getProcessId());
                jobDataMap.put("NO_NOTIFICATION",Boolean.TRUE);
                jobDataMap.put("NO_SECURITY",Boolean.TRUE);
            break;
                
                case AUTHORITY_CONTROLLER:
                    jobDataMap.put("tokens", jobInfo.getTokens());
                    jobDataMap.put("emailTemplate", "email_templates/user_imports.html");
                    jobDataMap.put("toEmail",jobInfo.getTokens().get("toEmail"));
                    jobDataMap.put("emailJobId",jobInfo.getProcessId());
                    jobDataMap.put("NO_NOTIFICATION",Boolean.TRUE);
                    jobDataMap.put("NO_SECURITY",Boolean.TRUE);
                    break;
                

            default:
                break;
        }
        return jobDataMap;
    }

    /**
     * The result is a long in seconds: HOURS with 2 gives 7200 and DAYS with 1 gives 86400. Any
     * type not listed is treated as minutes, and a null type throws.
     */
    public static long getIntervalInSeconds(RepeatType repeatType,int repeatValue) {
        switch(repeatType){
            case DAYS:
                return TimeUnit.DAYS.toSeconds(repeatValue);

            case HOURS:
                return TimeUnit.HOURS.toSeconds(repeatValue);

            case MINUTES:
                return TimeUnit.MINUTES.toSeconds(repeatValue);

            default:
                return TimeUnit.MINUTES.toSeconds(repeatValue);
        }
    }

    /**
     * Lists fire times from the current moment onward.
     */
    public static List<Long> getNextFireEvents(int noOfEvents,Date endDate, Calendar calendar, Trigger trigger) {
        return getFireEvents(noOfEvents,new Date(),endDate,calendar,trigger);
    }

    /**
     *
     * @param noOfEvents
     * @param fromDate
     * @param endDate
     * @param calendar
     * @param trigger
     * @return list of next trigger fire times
     */
    public static List<Long> getFireEvents(int noOfEvents,Date fromDate, Date endDate, Calendar calendar, Trigger trigger) {

        // The list grows in ascending order, holding at most noOfEvents entries. It stops early
        // once the trigger has no further fire or the next fire passes endDate, which is
        // inclusive. A noOfEvents of zero or less returns an empty list. Example: an hourly
        // trigger, fromDate 09:30, noOfEvents 3 and endDate 11:00 give 10:00 and 11:00, then 12:00
        // ends the loop.
        List<Long> fireEvents = new ArrayList<>();

        for (int i = 0; i < noOfEvents; i++) {
            Date nextFire = getNextFireTime(trigger, fromDate,calendar);
            if (nextFire == null) {
                break;
            }
            long nextFireLong = nextFire.getTime();
            if (endDate != null && nextFireLong > endDate.getTime()) {
                break;
            } else if (endDate == null || nextFireLong <= endDate.getTime()) {
                fireEvents.add(nextFireLong);
            }
            // The next search starts strictly after the fire just found, so no time is listed
            // twice.
            fromDate = nextFire;
        }
        return fireEvents;
    }

    // Skips fire times excluded by the given calendar
    public static Date getNextFireTime(Trigger trigger, Date after, Calendar calendar) {
        // getFireTimeAfter returns the first fire strictly after the given time. Each time the
        // calendar rejects is used as the new starting point until an included time or null is
        // reached. With a null calendar the first fire is returned unchanged.
        Date nextFire = trigger.getFireTimeAfter(after);
        while (nextFire != null) {
            if (calendar == null) {
                break;
            }
            if (calendar.isTimeIncluded(nextFire.getTime())) {
                break;
            }
            nextFire = trigger.getFireTimeAfter(nextFire);
        }
        return nextFire;
    }


    /**
     * Get Java time zone of given offset
     *
     * @param timeOffset
     * @return java time zone
     */
    public static TimeZone getTimeZoneFromOffset(String timeOffset) {


        logger.debug("Time offset : {}", timeOffset);
        TimeZone timeZone = TimeZone.getDefault();
        try {
            // The offset must be numeric minutes: "-330" gives -330 * -60 = 19800 seconds, which
            // is UTC+05:30. A decimal such as "5.5" passes isNumber but fails parseInt. An offset
            // beyond ±18 hours fails ZoneOffset. Both failures are caught, so the JVM default zone
            // is returned, as it also is for a null or empty input.
            if (StringUtils.isNotEmpty(timeOffset) && (NumberUtils.isNumber(timeOffset))){
                // offset is in minutes with the opposite sign of the zone offset
                ZoneOffset zoneOffset = ZoneOffset.ofTotalSeconds(Integer.parseInt(timeOffset) * -60);
                timeZone = TimeZone.getTimeZone(zoneOffset);
                logger.debug("timeZone : {}", timeZone);
            } else {
                logger.info("offset is null, returning default timeZone : {}", timeZone.getID());
            }
        } catch ( Exception e ) {
            logger.error("Error occurred while calculating user timezone, as a fallback using server timezone ",e);
        }

        return timeZone;


    }

    /**
     * Get Java time zone of given timezone id
     *
     * @param timezoneId
     * @return java time zone
     */
    public static TimeZone getTimeZoneFromTimezoneId(String timezoneId) {


        logger.debug("Timezone Id : {}",timezoneId);
        // A blank or null ID gives the JVM default zone. TimeZone.getTimeZone returns GMT for an
        // ID it does not recognise.
        if(StringUtils.isNotBlank(timezoneId)){
            return  TimeZone.getTimeZone(timezoneId);
        }else{
            TimeZone defaultZone = TimeZone.getDefault();
            logger.info("Timezone Id is null, returning default timeZone : {}",defaultZone.getID());
            return defaultZone;
        }
    }

    /**
     * The trigger's class is tested in the order cron, simple, OrbitCalendarTrigger,
     * calendar-interval, and the first match sets the type-specific fields. Any other trigger
     * becomes OTHER and gets only the common fields below. A simple trigger's interval is reported
     * in whole seconds with the fraction dropped, so 90500 ms becomes 90.
     */
    public static TriggerDetail getTriggerDetail(Trigger trigger) {

        TriggerDetail detail = null;
        if (trigger instanceof CronTrigger) {
            detail = new TriggerDetail(TriggerType.CRON);
            CronTrigger cronTrigger = (CronTrigger) trigger;
            detail.setCronExpression(cronTrigger.getCronExpression());
            detail.setTimeZone(cronTrigger.getTimeZone().getID());

        } else if (trigger instanceof SimpleTrigger) {
            detail = new TriggerDetail(TriggerType.SIMPLE);
            SimpleTrigger simpleTrigger = (SimpleTrigger) trigger;
            detail.setRepeatCount(simpleTrigger.getRepeatCount());
            detail.setIntervalUnit(DateBuilder.IntervalUnit.SECOND);
            detail.setRepeatInterval(TimeUnit.MILLISECONDS.toSeconds(simpleTrigger.getRepeatInterval()));

        } else if(trigger instanceof OrbitCalendarTrigger){
            detail = new TriggerDetail(TriggerType.CALENDAR);
            OrbitCalendarTrigger calTrigger = (OrbitCalendarTrigger) trigger;
            detail.setDates(calTrigger.getDates());
            detail.setTimeZone(calTrigger.getTimeZone().getID());
        }else if( trigger instanceof CalendarIntervalTrigger){
            detail = new TriggerDetail(TriggerType.CALENDAR_INTERVAL);
            CalendarIntervalTrigger calIntervalTrigger = (CalendarIntervalTrigger) trigger;
            detail.setIntervalUnit( calIntervalTrigger.getRepeatIntervalUnit() );
            detail.setRepeatInterval( calIntervalTrigger.getRepeatInterval() );
            detail.setTimeZone(calIntervalTrigger.getTimeZone().getID());
        }
        else{
            detail = new TriggerDetail(TriggerType.OTHER);
        }
        detail.setDescription(trigger.getDescription());
        // The job key's name fills both the class name and the job key, so the trigger must have a
        // job key.
        detail.setClassName(trigger .getJobKey().getName());
        detail.setEndTime(trigger.getEndTime());
        detail.setFinalFireTime(trigger.getFinalFireTime());
        detail.setJobKey(trigger.getJobKey().getName());
        detail.setNextFireTime(trigger.getNextFireTime());
        detail.setPrevFireTime(trigger.getPreviousFireTime());
        detail.setStartTime(trigger.getStartTime());
        // Quartz renders the key as "group.name", the form that getTriggerKeyFromKey parses back.
        detail.setTriggerKey(trigger.getKey().toString());
        detail.setPriority(trigger.getPriority());
        detail.setCalendarName(trigger.getCalendarName());
        // The trigger's numeric misfire instruction is mapped back to the policy enum.
        detail.setMissFirePolicyType( MissFirePolicyType.getMissFirePolicyType(trigger.getMisfireInstruction()) );
        return detail;
    }
    public static TriggerKey getTriggerKeyFromTriggerDetail(TriggerDetail triggerDetail) {
    	String key = triggerDetail.getTriggerKey();
    	return getTriggerKeyFromKey(key);
    }
    // key has the form "group.name"
    public static TriggerKey getTriggerKeyFromKey(String key) {
    	// The key is split on literal dots, with the first part as group and the second as name.
    	// "reports.daily" gives group "reports" and name "daily". Parts after the second are
    	// dropped, so a name that itself contains a dot does not survive the round trip. A key
    	// with no dot throws ArrayIndexOutOfBoundsException.
    	String[] triggerArr = key.split("\\.");
    	return TriggerKey.triggerKey(triggerArr[1],triggerArr[0]);
    }


    /**
     *
     * @param scheduleCalendarDTO
     * @return Calendar
     */
    public static Calendar buildCalendar(ScheduleCalendarDTO scheduleCalendarDTO) throws ParseException {

        // The offset string is used directly as a time zone ID, not as the minutes that
        // getTimeZoneFromOffset expects. An unrecognised ID yields GMT.
        TimeZone timeZone = TimeZone.getTimeZone(scheduleCalendarDTO.getTimeOffset());
        List<CalendarDate> calendarDates = scheduleCalendarDTO.getCalendarDetail().getCalendarDates();
        ArrayList<java.util.Calendar> annualCalendars = new ArrayList<>();
        ArrayList<java.util.Calendar> holidayCalendars = new ArrayList<>();
        for (CalendarDate calendarDate : calendarDates) {
            // The DTO months are 1-based while GregorianCalendar months are 0-based, so month 3
            // becomes 2, March. The date is built in the JVM default zone.
            java.util.Calendar gregorianCalendar = new GregorianCalendar(calendarDate.getYear(), calendarDate.getMonth()-1, calendarDate.getDay());
            // A holiday excludes only that exact date. A non-holiday date goes to the
            // AnnualCalendar, which ignores the year and excludes that day and month in every
            // year.
            if (calendarDate.isHoliday()) {
                holidayCalendars.add(gregorianCalendar);
            } else {
                annualCalendars.add(gregorianCalendar);
            }
        }
        AnnualCalendar annualCalendar = new AnnualCalendar(timeZone);
        annualCalendar.setDescription(scheduleCalendarDTO.getDescription());
        annualCalendar.setDaysExcluded(annualCalendars);

        // Each calendar wraps the previous one as its base, and a time is included only if every
        // calendar in the chain includes it. The chain runs annual, then holiday, then a
        // BaseCalendar that excludes nothing itself, then one CronCalendar per expression. Each
        // CronCalendar excludes the times its expression matches, and an invalid expression throws
        // ParseException. A null or empty expression list leaves the BaseCalendar as the result.
        HolidayCalendar holidayCalendar = new HolidayCalendar(annualCalendar,timeZone);
        holidayCalendar.setDescription(scheduleCalendarDTO.getDescription());
        for (java.util.Calendar cal : holidayCalendars) {
            holidayCalendar.addExcludedDate(cal.getTime());
        }

        List<String> cronExpressions = scheduleCalendarDTO.getCronExpression();
        Calendar calendar = new BaseCalendar(holidayCalendar,timeZone);
        calendar.setDescription(scheduleCalendarDTO.getDescription());
        if(cronExpressions!=null && !cronExpressions.isEmpty()) {
        	for(String expression : cronExpressions) {
        		calendar = new CronCalendar(calendar,expression,timeZone);
        	}
        }
       

        return calendar;

    }

}
