/*
 * Turns an OrbitProcess into scheduler jobs and keeps Schedule and process records in step with
 * what SchedulerProxy accepts. JobInfoBuilder expands the process into a list of JobInfo, and each
 * one is triggered in turn. Run-immediately processes fire once and record trigger keys on the
 * process. Other processes get a Schedule record per job, either reused by a previous trigger key
 * or newly created, before the trigger is sent. If triggering fails, the record for that job is
 * deleted and the exception rethrown, while records from jobs already handled in the loop stay.
 */
package com.mivirel.reporting.schedule.service;

import com.mivirel.reporting.domain.Schedule;
import com.mivirel.reporting.domain.ScheduleCalendar;
import com.mivirel.reporting.dto.OrbitNodeStatusDTO;
import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.remote.services.NodeNameType;
import com.mivirel.reporting.remote.services.NodeStatusType;
import com.mivirel.reporting.schedule.enums.ScheduleState;
import com.mivirel.reporting.schedule.trigger.builder.TriggerBuilderFactory;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.CronExpressionDefinition;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.TriggerDetail;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrbitSchedulerService {

    private final Logger logger = LoggerFactory.getLogger(OrbitSchedulerService.class);

    @Autowired
    private ProcessService processService;

    @Autowired
    private ScheduleService scheduleService;

    @Autowired
    private SchedulerProxy schedulerProxy;

    @Autowired
    private JobInfoBuilder jobInfoBuilder;

    @Autowired
    private ScheduleCalendarService scheduleCalendarService;

    @Autowired
    private TriggerBuilderFactory triggerBuilderFactory;

    /**
     * This is a preview only: it creates no schedules and triggers nothing. For a run-immediately
     * process, the single "RunNow" entry has its next fire, start and end set to the current time,
     * each from its own clock read. Otherwise there is one definition per built JobInfo, in
     * builder order.
     */
    public List<CronExpressionDefinition> evaluateSchedule(OrbitProcess orbitProcess) throws UnAuthorizedOrbitActionException {
        processService.prepareOrbitProcess(orbitProcess);
        logger.debug("Entered into evaluateSchedule()");

        boolean runImmediate = orbitProcess.getScheduleInfo().isRunImmediately();
        List<CronExpressionDefinition> deflist = new ArrayList<>();

        if (runImmediate) {
            logger.debug("this is runimmediate schedule");
            CronExpressionDefinition def = new CronExpressionDefinition();
            def.setCronExpression("RunNow");
            def.setNextFire(Arrays.asList(new Date().getTime()));
            def.setStartDate(new Date().getTime());
            def.setEndDate(new Date().getTime());
            deflist.add(def);
        } else {
            logger.debug("this is not runimmediate schedule");
            List<JobInfo> jobinfos = jobInfoBuilder.buildJobInfo(orbitProcess);
            for (JobInfo jobInfo : jobinfos) {
                deflist.add(jobInfo.getCronExpDef());
            }
        }
        return deflist;
    }

    /**
     * Passes the schedule's trigger key as the previous trigger, so the existing record for that
     * key is edited instead of a new one being added.
     */
    @Transactional
    public List<Long> updateSchedule(Schedule schedule, OrbitProcess orbitProcess) throws UnAuthorizedOrbitActionException {

        processService.prepareOrbitProcess(orbitProcess);

        logger.debug("Entered into updateSchedule() {}", schedule.getId());

        logger.debug("Re-scheduling with updated trigger: {}", schedule.getTriggerKey());

        return scheduleJob(orbitProcess, schedule.getTriggerKey());
    }

    /**
     * A null previous trigger means every job gets a brand-new Schedule.
     */
    public List<Long> scheduleJob(OrbitProcess orbitProcess) {

        return scheduleJob(orbitProcess, null);
    }

    public List<Long> scheduleJob(OrbitProcess orbitProcess, String previousTrigger) {

        // The node is checked before any JobInfo is built, and a STOPPED node aborts with
        // IllegalStateException. The remote-or-local branch below only changes logging; the
        // triggering path is the same either way.
        OrbitNodeStatusDTO nodeStatus = schedulerProxy.getNodeStatus();

        if (nodeStatus.getStatus().equals(NodeStatusType.STOPPED)) {
            throw new IllegalStateException("ORBIT Scheduling Server is not started. Please start it");
        }
        if (nodeStatus.getName().equals(NodeNameType.SCHEDULER) && nodeStatus.getNodeUrl() != null) {
            logger.info("Scheduling with remote scheduler, running at {}", nodeStatus.getNodeUrl());
            logger.info("Scheduler name: {} Instance Id: {}", nodeStatus.getProperties().get("scheduler_name"), nodeStatus.getProperties().get("instance_name"));
            logger.info("Remote Scheduler version: {}", nodeStatus.getProperties().get("version"));
        } else {
            logger.debug("Scheduling with local scheduler");
        }

        boolean runImmediate = orbitProcess.getScheduleInfo().isRunImmediately();

        List<JobInfo> jobInfos = jobInfoBuilder.buildJobInfo(orbitProcess);

        if (runImmediate) {
            logger.info("Processing run immediately job");
            return processRunImmediatelyJob(jobInfos);
        }
        logger.info("Processing schedule job");
        return processScheduleJob(previousTrigger, jobInfos);
    }

    /**
     * Returns schedule ids in the same order as jobInfos.
     */
    private List<Long> processScheduleJob(String previousTrigger, List<JobInfo> jobInfos) {

        List<Long> scheduleIds = new ArrayList<>();

        for (JobInfo jobInfo : jobInfos) {

            Schedule schedule = null;

            // A null or empty previousTrigger skips the lookup. If no schedule holds that key,
            // schedule stays null and a new one is created below, which replaces the key just set
            // on jobInfo.
            if (!StringUtils.isEmpty(previousTrigger)) {
                logger.debug("Previous trigger attached to orbitprocess, updating same trigger");
                schedule = findAndUpdateScheduleForTrigger(previousTrigger, jobInfo);
            }

            if (schedule == null) {

                logger.debug("creating new schedule...");
                schedule = createNewSchedule(jobInfo);
            }

            try {
                logger.debug("triggering jobinfo...");
                TriggerDetail triggerdetail = schedulerProxy.triggerJob(jobInfo);

                // The calendar and instance name are written only after triggerJob returns, so a
                // trigger that fails never gets them.
                if(!StringUtils.isEmpty(jobInfo.getCalendarName())) {
                    logger.debug("calendar was attached to job config, updating schedule with calendar info");
                    ScheduleCalendar calendar = scheduleCalendarService.getScheduleCalendarByName(jobInfo.getCalendarName());
                    scheduleService.updateScheduleCalendar(schedule, calendar);
                }

                if(triggerdetail != null && StringUtils.isNotBlank(triggerdetail.getSchedName())) {
                    logger.debug("updating schedule with instance info");
                    scheduleService.updateSchedulerInstanceName(schedule, triggerdetail.getSchedName());
                }

                scheduleIds.add(schedule.getId());
            } catch (Exception e) {
                // clear schedule also
                scheduleService.deleteById(schedule.getId());
                // The deleted schedule may be a newly created one or an existing one found by the
                // previous trigger. Because the method declares no checked exceptions, the
                // language only allows this rethrow when the try block throws unchecked ones.
                throw e;
            }
        }
        return scheduleIds;
    }

    /**
     * The trigger key is copied onto jobInfo before the record is saved, so the stored Schedule
     * and the later triggerJob call both see the key of this built trigger. New records start in
     * state CREATED.
     */
    private Schedule createNewSchedule(JobInfo jobInfo) {

        Trigger trigger = triggerBuilderFactory.getTriggerBuilder(jobInfo).buildTrigger(jobInfo);
        jobInfo.setTriggerKey(trigger.getKey().toString());
        TriggerDetail triggerDetail = SchedulerUtils.getTriggerDetail(trigger);
        triggerDetail.setState(ScheduleState.CREATED);
        return scheduleService.createSchedule(triggerDetail, jobInfo.getJobDataMap(), jobInfo.getOrbitProcess());
    }

    private Schedule findAndUpdateScheduleForTrigger(String previousTrigger, JobInfo jobInfo) {
        // The key is set even when the lookup below finds nothing.
        jobInfo.setTriggerKey(previousTrigger);

        Schedule schedule = scheduleService.getScheduleByTrigger(previousTrigger);

        // Migration is considered only when the job names a non-blank scheduler node; a blank name
        // keeps the trigger on its current instance.
        if (schedule != null) {
            // scheduler instance changed: move the trigger to the new instance
            if (StringUtils.isNotBlank(jobInfo.getSchedulerNodeName()) && !schedule.getSchedName().equals(jobInfo.getSchedulerNodeName())) {
                logger.info("current scheduler instance and new scheduler instance was not same, clearing old trigger and creating new one in desired instance");
                schedulerProxy.migrateAndClearTrigger(jobInfo);
            }
            // The edit is applied after any migration, with jobInfo already carrying the previous
            // trigger key.
            scheduleService.updateScheduleforEdit(jobInfo, schedule);
        }
        return schedule;
    }

    /**
     * Returns process ids, not schedule ids, and no Schedule record is made on this path. The
     * trigger key is stored on the process only when triggerJob returns a detail.
     */
    private List<Long> processRunImmediatelyJob(List<JobInfo> jobInfos) {

        List<Long> processIds = new ArrayList<>();

        for (JobInfo jobInfo : jobInfos) {

            try {
                logger.debug("triggering single fire job");
                TriggerDetail triggerDetail = schedulerProxy.triggerJob(jobInfo);

                if (triggerDetail != null) {
                    processService.updateTriggerKey(jobInfo.getProcessId(), triggerDetail.getTriggerKey());
                }
                processIds.add(jobInfo.getProcessId());
            }catch (Exception e) {
                // remove the process that failed to trigger
                processService.deleteProcess(jobInfo.getProcessId());
                // Only the failing process is deleted; processes earlier in the list keep their
                // trigger keys and stay in place.
                throw e;
            }
        }
        return processIds;
    }
}
