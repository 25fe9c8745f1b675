/*
 * Runs as the entry job for a stored process. It reads the processId from the merged job data and
 * loads that process. It then switches the thread's security to the process's user and tenant, and
 * fires the process's job class with a new data map holding the process details, its id and the
 * security token. Finally, if the firing cron trigger still has a future fire time, it rebuilds
 * that trigger so it targets the job class directly, with fire-and-proceed misfire handling and no
 * processId in its data.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.security.SecurityContextProvider;

import java.util.Date;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class OrbitMainJob extends OrbitInterruptableQuartzJob {

    private final Logger logger = LoggerFactory.getLogger(OrbitMainJob.class);

    @Autowired
    private ProcessService processService;

    @Autowired
    private SecurityContextProvider securityContextProvider;

    @Override
    public void executeJob(JobExecutionContext context) throws JobExecutionException {

        // Removes any authentication left on this scheduler thread by an earlier run, before
        // initializeUserSecurity sets the process's own user and tenant.
        SecurityContextHolder.clearContext();

        JobDataMap mergedDataMap = context.getMergedJobDataMap();

        Long processId = mergedDataMap.getLongValue("processId");

        logger.info("Returning processId from map=>{}", mergedDataMap.get("processId"));

        processService.setLogFilePath(processId);

        com.mivirel.reporting.domain.Process process = processService.findProcess(processId);
        OrbitProcess orbitProcess = process.getDetails();

        logger.info("Job started with userId=>{}", orbitProcess.getUserId());

        // The map passed on carries exactly three entries; PurgeJob reads orbitProcess and
        // processId back from its merged map under these same keys.
        JobDataMap dataMap = new JobDataMap();
        dataMap.put("orbitProcess", orbitProcess);
        dataMap.put("processId", processId);
        dataMap.put("userSecurityToken", mergedDataMap.getString("userSecurityToken"));

        // Done before scheduleJob, so the scheduling call runs under the user and tenant recorded
        // on the process.
        initializeUserSecurity(orbitProcess);

        logger.info("Job Class=>{}", orbitProcess.getJobClass());

        scheduleJob(context, dataMap, orbitProcess.getJobClass());

        // Runs after the job has been handed off; any failure inside is logged and swallowed, so
        // it never fails this execution.
        convertOldTriggerstoNewIfNeeded(context, orbitProcess);
    }

    private void convertOldTriggerstoNewIfNeeded(JobExecutionContext context, OrbitProcess orbitProcess) {

        // update trigger to new structure if it is required
        try {
            Date currTime = new Date();
            Trigger trigger = context.getTrigger();

            // Next fire time after now, honouring the trigger's calendar; null means the trigger
            // will not fire again, and then it is left as it is.
            Date nextFireAt = SchedulerUtils.getNextFireTime(trigger, currTime, context.getCalendar());

            if (nextFireAt != null) {
                updateTriggerToNewStructure(context, orbitProcess);
            }
        } catch (Exception ex) {
            logger.error("Error during next processId creation", ex);
        }
    }

    private void updateTriggerToNewStructure(JobExecutionContext context, OrbitProcess orbitProcess)
            throws SchedulerException {

        // Assumes a cron trigger; any other trigger type throws here, and the catch in
        // convertOldTriggerstoNewIfNeeded logs it.
        CronTrigger cronTrigger = (CronTrigger) context.getTrigger();

        CronScheduleBuilder cronScheduleBuilder = CronScheduleBuilder.cronSchedule(cronTrigger.getCronExpression())
                .inTimeZone(cronTrigger.getTimeZone())
                .withMisfireHandlingInstructionFireAndProceed();

        // Cloned so that removing processId leaves the context's own merged map unchanged.
        JobDataMap mergedJobDataMap = (JobDataMap) context.getMergedJobDataMap().clone();

        // remove unnecessary data from job map
        mergedJobDataMap.remove("processId");

        // The replacement keeps the old trigger's key, start and end times, priority, description,
        // cron expression and time zone, but points at the job named by the process's job class
        // instead of this job.
        TriggerBuilder<CronTrigger> triggerBuilder = TriggerBuilder.newTrigger().startAt(cronTrigger.getStartTime())
                .forJob(new JobKey(orbitProcess.getJobClass())).usingJobData(mergedJobDataMap)
                .withDescription(cronTrigger.getDescription())
                .withSchedule(cronScheduleBuilder).endAt(cronTrigger.getEndTime())
                .withPriority(cronTrigger.getPriority())
                .withIdentity(cronTrigger.getKey());

        CronTrigger newTrigger = triggerBuilder.build();

        // Unscheduling comes first because the new trigger reuses the same key; scheduling it
        // while the old one still exists would clash.
        context.getScheduler().unscheduleJob(context.getTrigger().getKey());
        context.getScheduler().scheduleJob(newTrigger);
    }

    private void initializeUserSecurity(OrbitProcess orbitProcess) {

        Long userId = orbitProcess.getUserId();
        Long tenantId = orbitProcess.getTenantId();

        securityContextProvider.initializeOrbitUserSecurity(userId, tenantId);
    }

}
