/*
 * Builds a Quartz SimpleTrigger from a JobInfo's schedule definition. The trigger gets a start
 * time, an optional end time, a priority, a description, the job data, an optional identity and
 * calendar, and a schedule that repeats by seconds with a misfire instruction chosen from the
 * definition's policy. buildTrigger gathers these values and delegates the schedule to
 * buildSimpleIntervalTrigger. getType reports SIMPLE, and TriggerBuilderFactory compares that
 * value when it picks a builder.
 */
package com.mivirel.reporting.schedule.trigger.builder;

import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.schedule.enums.MissFirePolicyType;
import com.mivirel.reporting.schedule.enums.TriggerType;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.CronExpressionDefinition;
import com.mivirel.reporting.schedule.vo.SimpleInterval;

import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SimpleTriggerBuilder extends OrbitTriggerBuilder {

    private static final Logger logger = LoggerFactory.getLogger(SimpleTriggerBuilder.class);

    @Override
    public Trigger buildTrigger(JobInfo jobInfo) {
        CronExpressionDefinition scheduleDef = jobInfo.getCronExpDef();
        String jobName = jobInfo.getJobName();
        String triggerKey = jobInfo.getTriggerKey();
		TimeZone timeZone = TimeZone.getTimeZone(jobInfo.getOrbitProcess().getOffset());
        MissFirePolicyType missFireType = scheduleDef.getMissFireType();
        // The start and end dates are read as epoch milliseconds. A null end date gives
        // endAt(null), which leaves the trigger with no end time.
        Date triggerStartTime = new Date(scheduleDef.getStartDate());
        Date triggerEndTime = (scheduleDef.getEndDate() != null) ? new Date(scheduleDef.getEndDate()) : null;
        int priority = jobInfo.getPriority();
        logger.debug("Building trigger started with following details...");
        logger.debug("MissFireType : {}",missFireType);
        logger.debug("TriggerStartTime : {}",triggerStartTime);
        logger.debug("TriggerEndTime : {}",triggerEndTime);
        logger.debug("JobName : {}",jobName);
        logger.debug("Priority : {}",priority);
        logger.debug("TriggerName : {}",triggerKey);
        logger.debug("TimeZoneFromOffset : {}",timeZone);

        // Only a null trigger name falls back to the job name; an empty name is kept as the
        // description.
        String triggerDescription = jobInfo.getTriggerName();
        if (triggerDescription == null) {
            triggerDescription = jobName;
        }


        // getJobDataMap adds the per-job-type entries to the map that jobInfo supplies before it
        // is attached here.
        TriggerBuilder<SimpleTrigger> trigger = TriggerBuilder.newTrigger()
                .forJob(jobInfo.getJobKey())
                .startAt(triggerStartTime)
                .forJob(jobInfo.getJobKey())
                .usingJobData(SchedulerUtils.getJobDataMap(jobInfo))
                .withDescription(triggerDescription)
                .withSchedule(buildSimpleIntervalTrigger(scheduleDef.getSimpleInterval(),missFireType))
                .endAt(triggerEndTime)
                .withPriority(priority);

        // Without a key, Quartz gives the trigger a generated unique identity at build(). A key
        // that is present is parsed as "group.name", so a key with no dot throws.
        if (!StringUtils.isEmpty(triggerKey)) {
            trigger.withIdentity(SchedulerUtils.getTriggerKeyFromKey(triggerKey));
        }
        if (! StringUtils.isEmpty(jobInfo.getCalendarName())) {
            trigger.modifiedByCalendar(jobInfo.getCalendarName());
        }
        return trigger.build();

    }
    
    /**
     * repeatSecondlyForTotalCount counts the first firing in the total, so a count of 3 with 60
     * seconds fires at start, start+60s and start+120s; Quartz rejects a total below 1. IGNORE
     * maps to next-with-remaining-count, RUNONCE to fire-now-with-existing-count and RUNALL to
     * ignore-misfires. Any other policy, and a null policy, also fall back to
     * next-with-remaining-count.
     */
    private SimpleScheduleBuilder buildSimpleIntervalTrigger(SimpleInterval simpleInterval,MissFirePolicyType missFireType){
        logger.info("Repeat Count : {}",simpleInterval.getRepeatCount());
        logger.info("Repeat interval in seconds : {}",simpleInterval.getRepeatIntervalInSeconds());
        SimpleScheduleBuilder simpleScheduleBuilder = SimpleScheduleBuilder.
                repeatSecondlyForTotalCount(simpleInterval.getRepeatCount(),simpleInterval.getRepeatIntervalInSeconds());
    	if(missFireType!=null) {
        switch (missFireType) {
            case IGNORE:
                    simpleScheduleBuilder.withMisfireHandlingInstructionNextWithRemainingCount();
                    break;
                case RUNONCE:
                    simpleScheduleBuilder.withMisfireHandlingInstructionNowWithExistingCount();
                    break;
                case RUNALL:
                    simpleScheduleBuilder.withMisfireHandlingInstructionIgnoreMisfires();
                    break;
                default:
                    simpleScheduleBuilder.withMisfireHandlingInstructionNextWithRemainingCount();
                    break;
                }
            }else
        		simpleScheduleBuilder.withMisfireHandlingInstructionNextWithRemainingCount();
            return simpleScheduleBuilder;
    }


    @Override
    public TriggerType getType() {
        // TriggerBuilderFactory compares this value with the requested type to choose this
        // builder.
        return TriggerType.SIMPLE;
    }
}
