/*
 * Turns one process request into scheduler job descriptions. A run-immediately request first
 * records a process through ProcessService and yields one RUN_NOW job. Otherwise the schedule is
 * validated and expanded into one or more trigger definitions: cron strings from
 * CronExpressionGenerator, or calendar, calendar-interval or simple-interval settings. Each
 * definition becomes its own job over a deep copy of the process, and the trigger builder from
 * TriggerBuilderFactory previews its next fire times. The caller's object is cloned first and is
 * not modified.
 */
package com.mivirel.reporting.schedule.service;

import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.schedule.enums.OrbitProcessType;
import com.mivirel.reporting.schedule.enums.RecurenceType;
import com.mivirel.reporting.schedule.enums.TriggerType;
import com.mivirel.reporting.schedule.trigger.builder.TriggerBuilderFactory;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.AdvanceCronScheduler;
import com.mivirel.reporting.schedule.vo.CalnedarInterval;
import com.mivirel.reporting.schedule.vo.CronExpressionDefinition;
import com.mivirel.reporting.schedule.vo.CronScheduler;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.SimpleCronScheduler;
import com.mivirel.reporting.schedule.vo.SimpleInterval;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class JobInfoBuilder {
    private static final Logger logger = LoggerFactory.getLogger(JobInfoBuilder.class);

    @Autowired
    private ProcessService processService;

    @Autowired
    private CronExpressionGenerator cronExpressionGenerator;

    @Autowired
    private TriggerBuilderFactory triggerBuilderFactory;

    /**
     * Number of upcoming fire times to preview per trigger. It is 5 when the property is absent.
     */
    @Value("${orbit.quartz.evaluate-next-executions:5}")
    private Integer noOfEvents;

    public List<JobInfo> buildJobInfo(OrbitProcess processDetail) {
        logger.debug("Entered into buildJobInfo()");
        // Deep copy through Java serialization, so OrbitProcess and everything it holds must be
        // Serializable.
        OrbitProcess orbitProcess = SerializationUtils.clone(processDetail);
        // Keeps at most the first 249 characters. A null name stays null.
        String jobName = StringUtils.substring(orbitProcess.getJobName(), 0, 249);
        logger.debug("Job details. jobName=>{}", jobName);
        List<JobInfo> jobInfos = new ArrayList<>();

        boolean runImmediate = orbitProcess.getScheduleInfo().isRunImmediately();

        if (runImmediate) {
            jobInfos.add(buildRunImmediateJobInfo(orbitProcess, jobName));
        } else {
            List<CronExpressionDefinition> allCronExpressions = getScheduleDefnitions(orbitProcess);
            logger.debug("Submitting one or many jobs based on schedule defnition");
            for (CronExpressionDefinition cronExpDef : allCronExpressions) {
                // Each definition gets its own copy because the schedule fields set below differ
                // per job and would otherwise overwrite each other.
                OrbitProcess jobProcess = SerializationUtils.clone(orbitProcess);

                // Epoch-millisecond bounds are stored as decimal strings, and a missing bound
                // becomes an empty string.
                jobProcess.setSchStartDate(cronExpDef.getStartDate() != null ? String.valueOf(cronExpDef.getStartDate()) : "");
                jobProcess.setSchEndDate(cronExpDef.getEndDate() != null ? String.valueOf(cronExpDef.getEndDate()) : "");
                jobProcess.setCronExp(cronExpDef.getCronExpression());

                // Scheduled jobs carry no process id. Only the immediate path creates a process
                // record up front.
                JobInfo jobInfo = new JobInfo(null, getJobKey(jobProcess), jobName,
                        jobProcess, jobProcess.getJobClass());
                jobInfo.setTriggerName(jobProcess.getScheduleInfo().getScheduleName());
                jobInfo.setPriority(jobProcess.getPriority());
                jobInfo.setCalendarName(jobProcess.getCalendarName());
                jobInfo.setTriggerType(cronExpDef.getTriggerType());
                jobInfo.setCronExpDef(cronExpDef);
                jobInfo.setSchedulerNodeName(jobProcess.getScheduleInfo().getSchedulerNodeName());

                // The factory receives the fully populated jobInfo, so every setter above must run
                // before this call.
                List<Long> executionTimes = triggerBuilderFactory.getTriggerBuilder(jobInfo).getExecutionTimes(jobInfo, noOfEvents);
                // An empty preview leaves nextFire and nextRun unset, but the job is still added.
                if (!executionTimes.isEmpty()) {
                    cronExpDef.setNextFire(executionTimes);
                    // The earliest preview becomes nextRun, formatted by Date.toString in the JVM
                    // default zone.
                    jobProcess.setNextRun(String.valueOf(new Date(executionTimes.get(0))));
                }
                jobInfos.add(jobInfo);
            }
        }
        return jobInfos;
    }

    /**
     * The process record is created before the JobInfo so its id can be attached. A clone is
     * passed so the record holds an independent copy.
     */
    private JobInfo buildRunImmediateJobInfo(OrbitProcess orbitProcess, String jobName) {
        logger.debug("Started job immediate run");
        Long processId = null;
        try {
            processId = processService.createOrbitProcess(null,
                    OrbitProcessType.BEGIN, null, SerializationUtils.clone(orbitProcess));
            logger.debug("Created new orbit process with processId=>{}", processId);
            JobInfo jobInfo = new JobInfo(processId, getJobKey(orbitProcess), jobName,
                    orbitProcess, orbitProcess.getJobClass());
            jobInfo.setTriggerName(orbitProcess.getScheduleInfo().getScheduleName());
            jobInfo.setPriority(orbitProcess.getPriority());
            jobInfo.setTriggerType(TriggerType.RUN_NOW);
            jobInfo.setSchedulerNodeName(orbitProcess.getScheduleInfo().getSchedulerNodeName());
            return jobInfo;
        } catch (Exception e) {
            if (processId != null) {
                processService.deleteProcess(processId);
            }
            throw e;
        }
    }

    /**
     * Uses the explicit job key when it has non-blank text, and otherwise the job class name.
     */
    private String getJobKey(OrbitProcess orbitProcess) {
        String jobKey = orbitProcess.getJobClass();
        if (StringUtils.isNoneBlank(orbitProcess.getJobKey())) {
            jobKey = orbitProcess.getJobKey();
        }
        return jobKey;
    }

    private List<CronExpressionDefinition> getScheduleDefnitions(OrbitProcess orbitProcess) {

        // A simple scheduler takes precedence. The advanced scheduler is used only when the simple
        // one is null, and it must then be present.
        if (orbitProcess.getScheduleInfo().getSimpleScheduler() != null) {
            logger.info("building job info for simple scheduleinfo");
            return getSimpleScheduleDefnition(orbitProcess);
        } else {
            logger.info("building job info for advance scheduleinfo");
            return getAdvancedScheduleDefnition(orbitProcess);
        }

    }

    /**
     * Every expression from the generator becomes a CRON definition with the same start, end and
     * misfire settings.
     */
    private List<CronExpressionDefinition> getAdvancedScheduleDefnition(OrbitProcess orbitProcess) {

        List<CronExpressionDefinition> allScheduleDefnitions = new ArrayList<>();

        AdvanceCronScheduler advanceCronScheduler = orbitProcess.getScheduleInfo().getAdvanceScheduler();
        validateScheduleDefnition(advanceCronScheduler);

        logger.debug("building complex cron triggers.");
        List<String> cronExpressions = cronExpressionGenerator.generateExpression(advanceCronScheduler,
                orbitProcess.getOffset());

        for (String cronExpression : cronExpressions) {
            logger.debug("Complex cron trigger generated. cronExpression=>{}", cronExpression);

            CronExpressionDefinition scheduleDefinition = new CronExpressionDefinition();
            if (advanceCronScheduler.getStartDate() != null) {
                scheduleDefinition.setStartDate(advanceCronScheduler.getStartDate());
            }
            if (advanceCronScheduler.getEndDate() != null) {
                scheduleDefinition.setEndDate(advanceCronScheduler.getEndDate());
            }
            scheduleDefinition.setMissFireType(advanceCronScheduler.getMissFireType());
            scheduleDefinition.setCronExpression(cronExpression);
            scheduleDefinition.setTriggerType(TriggerType.CRON);
            allScheduleDefnitions.add(scheduleDefinition);
        }
        return allScheduleDefnitions;
    }

    /**
     * Compares epoch milliseconds against the current time. Start and end must both lie in the
     * future, and the end must not precede the start. An end date without a start date is refused.
     */
    private void validateScheduleDefnition(CronScheduler advanceCronScheduler) {
        if (advanceCronScheduler.getStartDate() != null &&
                advanceCronScheduler.getStartDate() < (new Date()).getTime()) {
            throw new IllegalStateException("Start date should be grater than current date");
        }
        if (advanceCronScheduler.getEndDate() != null &&
                advanceCronScheduler.getEndDate() < (new Date()).getTime()) {
            throw new IllegalStateException("End date should be grater than current date");
        }
        if (advanceCronScheduler.getEndDate() != null && advanceCronScheduler.getStartDate() == null) {
            throw new IllegalStateException("Start date is required with an end date");
        }
        // This check is reached only with a start date present, because the previous check rejects
        // an end date without a start. The comparison therefore never unboxes null.
        if (advanceCronScheduler.getEndDate() != null
                && advanceCronScheduler.getEndDate() < (advanceCronScheduler.getStartDate())) {
            throw new IllegalStateException("End date cannot be before start date");
        }
    }

    /**
     * Returns exactly one definition. The three non-cron recurrence types must be handled before
     * the last branch, because the cron generator returns null for them. Any remaining type goes
     * to that generator, which gives null for types it does not handle.
     */
    private List<CronExpressionDefinition> getSimpleScheduleDefnition(OrbitProcess orbitProcess) {
        List<CronExpressionDefinition> allScheduleDefnitions = new ArrayList<>();
        SimpleCronScheduler simpleScheduler = orbitProcess.getScheduleInfo().getSimpleScheduler();
        validateScheduleDefnition(simpleScheduler);
        CronExpressionDefinition scheduleDefinition = new CronExpressionDefinition();
        if (simpleScheduler.getStartDate() != null) {
            scheduleDefinition.setStartDate(simpleScheduler.getStartDate());
        }
        if (simpleScheduler.getEndDate() != null) {
            scheduleDefinition.setEndDate(simpleScheduler.getEndDate());
        }
        scheduleDefinition.setMissFireType(simpleScheduler.getMissFireType());

        if (simpleScheduler.getRecurenceType().equals(RecurenceType.CALENDAR)) {
            logger.debug("Simple dates. dates=>{}", simpleScheduler.getDates());
            scheduleDefinition.setDates(simpleScheduler.getDates());
            scheduleDefinition.setTriggerType(TriggerType.CALENDAR);
            allScheduleDefnitions.add(scheduleDefinition);
        } else if (simpleScheduler.getRecurenceType().equals(RecurenceType.SIMPLE_REPEAT)) {
            CalnedarInterval calendarInterval = getCalendarInterval(simpleScheduler);
            logger.debug("simple repeat, calendarInterval=>{}", calendarInterval);
            scheduleDefinition.setCalendarInterval(calendarInterval);
            scheduleDefinition.setTriggerType(TriggerType.CALENDAR_INTERVAL);
            allScheduleDefnitions.add(scheduleDefinition);
        } else if (simpleScheduler.getRecurenceType().equals(RecurenceType.INTERVAL_REPEAT)) {
            SimpleInterval simpleInterval = getSimpleInterval(simpleScheduler);
            logger.debug("interval repeat, simpleInterval=>{}", simpleInterval);
            scheduleDefinition.setSimpleInterval(simpleInterval);
            scheduleDefinition.setTriggerType(TriggerType.SIMPLE);
            allScheduleDefnitions.add(scheduleDefinition);
        } else {

            String cronExpression = cronExpressionGenerator.generateExpression(simpleScheduler, orbitProcess.getOffset());
            logger.debug("simple cron, cronexpression=>{}", cronExpression);
            scheduleDefinition.setCronExpression(cronExpression);
            scheduleDefinition.setTriggerType(TriggerType.CRON);
            allScheduleDefnitions.add(scheduleDefinition);
        }

        return allScheduleDefnitions;
    }

    private SimpleInterval getSimpleInterval(SimpleCronScheduler simpleScheduler) {
        SimpleInterval simpleInterval = new SimpleInterval();
        // repeatStartAt is reused as the repeat count. repeatType and repeatValue are converted
        // into a period in seconds, and the cast narrows that result to int.
        simpleInterval.setRepeatCount(simpleScheduler.getRepeatStartAt());
        simpleInterval.setRepeatIntervalInSeconds(
                (int) SchedulerUtils.getIntervalInSeconds(simpleScheduler.getRepeatType(), simpleScheduler.getRepeatValue()));
        return simpleInterval;
    }

    private CalnedarInterval getCalendarInterval(SimpleCronScheduler simpleScheduler) {
        CalnedarInterval interval = new CalnedarInterval();
        // Both daylight-saving options are always enabled. Only the repeat value and unit come
        // from the request.
        interval.setPreserveHourOfDayAcrossDaylightSavings(true);
        interval.setSkipDayIfHourDoesNotExist(true);
        interval.setRepeatValue(simpleScheduler.getRepeatValue());
        interval.setRepeatType(simpleScheduler.getRepeatType());
        return interval;
    }

}
