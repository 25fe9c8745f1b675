/*
 * Base for the application's Quartz jobs. It keeps a per-instance process status and error message
 * for subclasses, and lets a running job fire another stored job at once, keyed by that job's
 * class name, with a given data map. The annotations make Quartz store job data changes after each
 * run and never run two executions of the same job detail at the same time.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.schedule.enums.OrbitJobType;

import java.util.HashMap;
import java.util.Map;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.Scheduler;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@PersistJobDataAfterExecution
//no concurrency
@DisallowConcurrentExecution
@Component
public abstract class OrbitQuartzJob implements Job {
    private final Logger logger = LoggerFactory.getLogger(OrbitQuartzJob.class);
    /**
     * Status lives under one fixed key, so each call replaces the previous status.
     */
    private Map<String, String> processStatus = new HashMap<>();
    private String errorMsg = "";

    protected OrbitJobContext getOrbitJobContext(JobExecutionContext context, Object obj) {
        return new OrbitJobContext(context, obj);
    }

    /**
     * This form leaves any earlier error message in place.
     */
    protected void setProcessStatus(String status) {
        processStatus.put("process_status", status);
    }

    protected void setProcessStatus(String status, String errorMsg) {
        processStatus.put("process_status", status);
        this.errorMsg = errorMsg;
    }

    protected String getProcessStatus() {
        return processStatus.get("process_status");
    }

    protected String getProcessErrorMsg() {
        return errorMsg;
    }

    /**
     * Setup and submit a job to scheduler.
     *
     * @param context  The context that should be passed to a job.
     */
    protected void scheduleJob(JobExecutionContext context, JobDataMap jobDataMap, OrbitJob orbitJob) {
        scheduleJob(context, jobDataMap, orbitJob, OrbitJobType.MAIN);
    }


    /**
     * Returns null when the scheduler cannot supply its context, so callers must check for null.
     */
    protected SchedulerContext getSchedulerContext(JobExecutionContext context) {
        try {
            return context.getScheduler().getContext();
        } catch (SchedulerException e) {
            return null;
        }
    }

    /**
     * Setup and submit a job to scheduler.
     *
     * @param context  The context that should be passed to a job.
     * @param orbitJobType is the submitted job's type
     */
    protected void scheduleJob(JobExecutionContext context, JobDataMap jobDataMap, OrbitJob orbitJob, OrbitJobType orbitJobType) {

        Scheduler scheduler = context.getScheduler();

        try {

            // The key is the job class's fully qualified name in the default group, so the target
            // job must be stored under exactly that key.
            JobKey jobKey = JobKey.jobKey(orbitJob.getJobDetail().getJobClass().getName());

            logger.info("New listener attached to the job. Listener Name=>{}", orbitJob.getJobKey());

            // Fires the stored job once, now, with this map as the trigger's data; errors are only
            // logged, so the caller is not told when the job did not start.
            scheduler.triggerJob(jobKey, jobDataMap);
        } catch (Exception ee) {
            logger.error("Error when submitting scheduler job..");
            logger.error("Error", ee);
        }
    }

}
