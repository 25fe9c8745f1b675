/*
 * Quartz scheduler listener that mirrors scheduler events into the application's stored schedules
 * and related data. Scheduling, unscheduling, pausing, resuming and finalizing of triggers or jobs
 * become ScheduleState updates through scheduleService, keyed by the trigger key string or the job
 * name. At startup it extends the context class loader with a custom job classpath and then
 * registers catalogue jobs. When Quartz data is cleared, it wipes schedules, processes, calendars
 * and concurrent jobs, then resyncs and re-registers jobs. A SchedulerException from a state
 * update is logged rather than rethrown, so the Quartz action stays in effect when the stored
 * state could not follow.
 */
package com.mivirel.reporting.schedule.listener;

import com.mivirel.reporting.domain.Schedule;
import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.schedule.enums.ScheduleState;
import com.mivirel.reporting.schedule.service.ConcurrentJobService;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.service.ScheduleCalendarService;
import com.mivirel.reporting.schedule.service.ScheduleService;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.TriggerDetail;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Date;

import javax.transaction.Transactional;

import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.listeners.SchedulerListenerSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrbitSchedulerListener extends SchedulerListenerSupport {

    private final Logger logger = LoggerFactory.getLogger(OrbitSchedulerListener.class);

    /**
     * Supplies the custom job classpath that is read once at scheduler startup.
     */
    @Autowired
    private ReportingProperties reportingProperties;

    @Autowired
    private ScheduleService scheduleService;

    @Autowired
    private ScheduleCalendarService scheduleCalendarService;

    @Autowired
    private ProcessService processService;

    /**
     * Registers catalogue jobs with Quartz at startup, and is emptied, resynced and re-registered
     * when scheduling data is cleared.
     */
    @Autowired
    private ConcurrentJobService concurrentJobService;

    @Override
    public void jobScheduled(Trigger trigger) {
        TriggerKey triggerKey = trigger.getKey();
        logger.info("Trigger is being scheduled for trigger=>{}", triggerKey);
        // TriggerDetail is derived from the Quartz trigger, and its key string finds the stored
        // schedule. A trigger with no matching schedule is ignored.
        TriggerDetail triggerDetail = SchedulerUtils.getTriggerDetail(trigger);

        Schedule schedule = scheduleService.getScheduleByTrigger(triggerDetail.getTriggerKey());

        if (schedule != null) {
            // An edited schedule keeps its EDITED state and the previous fire time from the stored
            // record. Its next fire time is recomputed as the trigger's first fire strictly after
            // now, which is null if the trigger will never fire again.
            if (schedule.getState().equals(ScheduleState.EDITED)) {
                triggerDetail.setPrevFireTime(schedule.getPrevFireTime());
                triggerDetail.setNextFireTime(trigger.getFireTimeAfter(new Date()));
                scheduleService.updateScheduleStateAndTriggerDetail(triggerDetail, ScheduleState.EDITED, schedule);
            } else {
                // A schedule in any other state is reset to CREATED with the trigger's own
                // details.
                scheduleService.updateScheduleStateAndTriggerDetail(triggerDetail, ScheduleState.CREATED, schedule);
            }
        }
    }

    @Override
    public void jobUnscheduled(TriggerKey triggerKey) {
        logger.info("Trigger is being unscheduled for trigger=>{}", triggerKey);
        // The lookup uses TriggerKey.toString, which Quartz renders as group.name, for example
        // DEFAULT.t1, so only schedules stored under that form are found.
        Schedule schedule = scheduleService.getScheduleByTrigger(triggerKey.toString());

        if (schedule != null) {
            if (schedule.getState().equals(ScheduleState.EDITED)) {

                // An edited schedule is left untouched when its old trigger is unscheduled
            } else {
                // The cleared next fire time is saved together with the UNSCHEDULED state.
                schedule.setNextFireTime(null);
                scheduleService.updateScheduleStatus(schedule, ScheduleState.UNSCHEDULED);
            }
        }
    }

    @Override
    public void jobAdded(JobDetail jobDetail) {
        // A job with no description gets a name that starts with the literal text null, because
        // string concatenation prints a null reference that way.
        String jobName = jobDetail.getDescription() + "(" + jobDetail.getKey() + ")";
        logger.info("Job is added jobName=>{}", jobName);
    }

    @Override
    public void jobDeleted(JobKey jobKey) {
        logger.info("Job is deleted jobKey=>{}",jobKey.getName());
    }

    @Override
    public void schedulerError(String msg, SchedulerException cause) {
        // Only the underlying exception is passed as the throwable, so its stack trace is logged
        // instead of the SchedulerException's own, and if there is none only the message appears.
        logger.error("***ERROR:"+msg+"***",cause.getUnderlyingException());
    }

    @Override
    public void schedulerStarted() {

        // The classpath is extended first, so classes from the custom job location can be loaded
        // by the time catalogue jobs are registered.
        setCustomJobClassPath();
        // the catalogue's jobs are stored in Quartz, as the triggers that jobs fire for their child jobs (forJob) need them
        concurrentJobService.registerQuartzJobs();
    }


    private void setCustomJobClassPath() {
    	logger.info("Orbit scheduler is started.");
        logger.info("*********START*************");
        logger.info("Entered into schedulerStarted() event...setting the classpath...begin");
        File customClasspath = reportingProperties.getCustomJobClasspath();
        // Any failure, such as a context class loader that is not a URLClassLoader, is logged, and
        // startup continues without the custom path.
        try {
        	
            addPath(customClasspath);
            displayClasspath();
            
            
        } catch (Exception ex) {
            logger.error("Error : ", ex);
        }
        logger.info("Entered into schedulerStarted() event...setting the classpath...end");
	}
    
    /**
     * Appends the path to the current thread's context class loader by reflection on
     * URLClassLoader's protected addURL. File.toURI adds a trailing slash only for an existing
     * directory, and URLClassLoader treats a URL ending in a slash as a directory and any other
     * URL as a JAR, so a missing directory is added as a JAR path. The cast throws
     * ClassCastException for any other loader type.
     */
    private void addPath(File classpath) throws Exception {

        // Get the URL
        URL u = classpath.toURI().toURL();

        // Get the current ClassLoader
        URLClassLoader urlClassLoader = (URLClassLoader) Thread.currentThread().getContextClassLoader();

        // Look up the protected addURL method and invoke it
        @SuppressWarnings("rawtypes")
        Class urlClass = URLClassLoader.class;
        Method method = urlClass.getDeclaredMethod("addURL", new Class[] { URL.class });
        method.setAccessible(true);
        method.invoke(urlClassLoader, new Object[] { u });
    }
    
    private void displayClasspath() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        // Other loader types expose no URL list, so for them nothing is logged.
        if (classLoader instanceof URLClassLoader) {
            logger.info("Exported Jars list : {}", Arrays.toString(((URLClassLoader) classLoader).getURLs() ));
        }
    }
    
    @Override
    public void schedulerShutdown() {
        logger.info("Orbit scheduler is shutdown.");
        logger.info("***********END**************");
    }
    
    @Override
    public void schedulerInStandbyMode() {
        logger.info("Orbit scheduler is in standby.");
        super.schedulerInStandbyMode();
    }
    

    @Override
    public void schedulerShuttingdown() {
        logger.info("Orbit scheduler initiated the shutdown sequence.");
        super.schedulerShuttingdown();
    }

    @Override
    public void schedulerStarting() {
        logger.info("Orbit scheduler is starting up.");
        super.schedulerStarting();
    }

    @Override
    public void jobPaused(JobKey jobKey) {
        logger.info("Job Paused => {}", jobKey);
        try {
            // The job group is dropped, and only the job name selects which schedules become
            // PAUSED.
            scheduleService.updateScheduleStateForJob(new JobInfo(jobKey.getName()), ScheduleState.PAUSED);
        } catch (SchedulerException e) {
            logger.error("Error Occurred while updating schedule", e);
        }
        super.jobPaused(jobKey);
    }

    @Override
    public void jobResumed(JobKey jobKey) {
        logger.info("Job Resumed => {}", jobKey);
        try {
            // A resumed job goes back to WAITING, the same state used when a trigger is resumed.
            scheduleService.updateScheduleStateForJob(new JobInfo(jobKey.getName()), ScheduleState.WAITING);
        } catch (SchedulerException e) {
            logger.error("Error Occurred while updating schedule", e);
        }
        super.jobResumed(jobKey);
    }

    @Override
    public void triggerFinalized(Trigger trigger) {
        logger.info("Trigger Completed => {}", trigger.getDescription());
        // Quartz finalizes a trigger once it will never fire again, so the schedule is marked
        // FINISHED with the trigger's final details.
        scheduleService.updateScheduleStateAndTriggerDetail(SchedulerUtils.getTriggerDetail(trigger), ScheduleState.FINISHED);

        super.triggerFinalized(trigger);
    }

    @Override
    public void triggerPaused(TriggerKey triggerKey) {
        logger.info("In triggerPaused {}", triggerKey);
        try {
            // The paused state is stored against the trigger key in group.name form, the same form
            // jobUnscheduled uses for its lookup.
            scheduleService.updateScheduleStateAndTriggerDetail(triggerKey.toString(), ScheduleState.PAUSED);
        } catch (SchedulerException e) {
            logger.error("Error Occurred while updating schedule", e);
        }
        super.triggerPaused(triggerKey);
    }

    @Override
    public void triggerResumed(TriggerKey triggerKey) {
        // A null key is handled as a group-wide resume and delegates to triggersResumed, which
        // sets the default group's schedules to WAITING.
        if (triggerKey == null) {
            triggersResumed(null);
        } else {
            logger.info("In triggerResumed {}", triggerKey);
            try {
                scheduleService.updateScheduleStateAndTriggerDetail(triggerKey.toString(), ScheduleState.WAITING);
            } catch (SchedulerException e) {
                logger.error("Error Occurred while updating schedule", e);
            }
        }
        super.triggerResumed(triggerKey);
    }

    /**
     * Quartz calls this after removing all its jobs, triggers and calendars. The application's
     * copies are deleted to match, in the order schedules, processes, calendars, then concurrent
     * jobs.
     */
    @Transactional
    @Override
    public void schedulingDataCleared() {
        logger.info("Scheduling Data CLeared...");
        scheduleService.deleteAllSchedules();
        processService.deleteAllProcesses();
        scheduleCalendarService.deleteAllScheduleCalendars();
        concurrentJobService.deleteAllConcurrentJobs();
        // A resync IOException is only logged, and registration below still runs, so Quartz gets
        // catalogue jobs back even when the resync fails.
        try {
            concurrentJobService.resyncJobs();
        } catch (IOException e) {
            logger.error("Error occurred while resyncing jobs", e);
        }
        // Catalogue jobs are registered again because the clear removed them from Quartz along
        // with everything else.
        concurrentJobService.registerQuartzJobs();
        super.schedulingDataCleared();
    }

    @Override
    public void jobsPaused(String jobGroup) {
        logger.info("Default job group was paused... {}", jobGroup);
    }

    @Override
    public void jobsResumed(String jobGroup) {
        logger.info("Default job group was resumed... {}", jobGroup);
    }

    @Override
    public void triggersPaused(String triggerGroup) {
        logger.info("Default trigger group was paused... {}", triggerGroup);
        try {
            // The group argument, which may be null, is ignored, and the service is asked to set
            // the default group's schedules to PAUSED whatever group Quartz reports.
            scheduleService.updateScheduleStateForDefaultGroup(ScheduleState.PAUSED);
        } catch (SchedulerException e) {
            logger.error("Error Occurred while updating schedule", e);
        }
    }

    @Override
    public void triggersResumed(String triggerGroup) {
        logger.info("Default trigger group was resumed... {}", triggerGroup);
        try {
            // Mirrors triggersPaused, setting the default group's schedules back to WAITING
            // regardless of triggerGroup.
            scheduleService.updateScheduleStateForDefaultGroup(ScheduleState.WAITING);
        } catch (SchedulerException e) {
            logger.error("Error Occurred while updating schedule", e);
        }
    }
}
