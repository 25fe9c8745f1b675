/*
 * Quartz job listener that wraps every job run with per-run logging context, security setup,
 * process bookkeeping and audit events. Before a job runs, jobToBeExecuted resets the Spring
 * security context, fills the MDC with version, user and process id, and logs trigger and
 * scheduler details. It then has orbitQuartzListenerService advance date parameters and mark the
 * process running, and registers an audit entry. After the run, jobWasExecuted re-initializes
 * security, records the final status and notifications, audits completion, and clears the MDC keys
 * and security context set earlier. The MDC and the default SecurityContextHolder strategy are
 * both thread-bound, so these steps act on the worker thread running the job.
 */
package com.mivirel.reporting.schedule.listener;

import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.ScheduleAuditTranslator;
import com.mivirel.reporting.web.util.VersionUtil;

import java.time.Duration;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.quartz.listeners.JobListenerSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class OrbitCommonJobListener extends JobListenerSupport {

    private final Logger logger = LoggerFactory.getLogger(OrbitCommonJobListener.class);


    @Autowired
    private OrbitQuartzListenerService orbitQuartzListenerService;

    @Autowired
    private EventRegister<AuditEvent> auditEventRegister;
    
    @Autowired
    private VersionUtil versionUtil;

    /**
     * Quartz identifies this listener by the name that getName returns.
     */
    private String name="Default Job Listener";

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext context) {


        // Clear the Security Context for each job run
        SecurityContextHolder.clearContext();

        // Set the version information in MDC, so it ends up in all logs
        MDC.put("version", versionUtil.getVersion());
        MDC.put("Core", versionUtil.getOrbitCore());

        // Initialize Security Context
        String userName = orbitQuartzListenerService.initializeUserSecurity(context);
        // The user name returned by the service is used only for the MDC and the log line further
        // down.
        MDC.put("username", userName);

        // Returns the process id for this run, which becomes both the logFileName and processId
        // MDC entries.
        Long processId = orbitQuartzListenerService.updateJobDataMapWithProcessId(context);

        // Log file name for this run is the process id
        MDC.put("logFileName", processId.toString());

        MDC.put("processId", processId.toString());

        logger.info("******************job Listener - jobToBeExecuted started******************");
        logger.info("job trigger key => {}", context.getTrigger().getKey());
        logger.info("job trigger type => {}", context.getTrigger().getClass().getName());
        logger.info("job fire time => {}", context.getFireTime());
        logger.info("job scheduled time => {}", context.getScheduledFireTime());
        // The next fire time is null when the trigger will not fire again, so it is logged only
        // when present.
        if(context.getNextFireTime()!=null) {
            logger.info("job next fire time => {}", context.getNextFireTime());
        }
        logger.info("job key => {}", context.getTrigger().getJobKey());
        logger.info("job class => {}", context.getJobDetail().getJobClass());
        logger.info("job desc => {}", context.getJobDetail().getDescription());
        logger.info("job fire instance id => {}", context.getFireInstanceId());
        // Scheduler lookups can throw SchedulerException, which is swallowed at trace level so
        // that a logging problem does not stop the job from starting.
        try{
            logger.info("job scheduler name => {}", context.getScheduler().getSchedulerName());
            logger.info("job scheduler instance id => {}", context.getScheduler().getSchedulerInstanceId());
            logger.debug("job scheduler summary => {}", context.getScheduler().getMetaData().getSummary());
        } catch(SchedulerException e) {
            logger.trace("EATEN: {}", e.getMessage());
        }
        logger.info("userName => {}", userName);
        logger.info("process Id => {}", processId);

        // Quartz sets isRecovering when it re-executes a job that was in progress during an
        // earlier scheduler failure, and here this only adds log lines.
        if (context.isRecovering()) {

            logger.info("Job is recovering with processId=>{}", processId);
            logger.info("Job is recovering with trigger=>{}", context.getRecoveringTriggerKey());

        }



        // This check runs after initializeUserSecurity, so for NO_SECURITY jobs the user set up
        // above is discarded and the date increment, RUNNING update and audit below run with no
        // authentication.
        if (context.getMergedJobDataMap().getBoolean("NO_SECURITY")) {
        	// Clear any Security context if this is a NO_SECURITY Job
            SecurityContextHolder.clearContext();
            logger.info("Job was run with NO_SECURITY = true, clearing spring security.");
		}

        /**
         * Increment the date parameters of the job
         */
        orbitQuartzListenerService.incrementDateParams(context);

        /**
         * Update process to RUNNING
         */
         
        orbitQuartzListenerService.updateProcessToRunningStatus(context);
        
        /**
         * Audit entry for job execution
         */
        EventContext eventContext = new ScheduleAuditTranslator(AuditActionType.JOB, "Started executing", AuditChangeType.EXECUTE,context).getContext();
        // The start audit is built from the translator's view of the whole execution context,
        // while the completion audit in jobWasExecuted carries only the trigger key.
        AuditEventBuilder builder = new AuditEventBuilder(eventContext);
        auditEventRegister.register(builder);
        logger.info("******************job Listener - jobToBeExecuted ended******************");
        // The base class is called last, and an exception from any service call above leaves this
        // method before the audit is registered and before this call.
        super.jobToBeExecuted(context);
    }


    @Override
    public void jobExecutionVetoed(JobExecutionContext context) {
        // A vetoed run is only logged: Quartz skips jobToBeExecuted and jobWasExecuted for it, so
        // no process status or MDC is touched.
        logger.info("Trigger vetoed Execution!!!, trigger key {}", context.getTrigger().getKey());
        super.jobExecutionVetoed(context);
    }

    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
    	logger.info("******************job Listener - jobWasExecuted started******************");
        // Security is set up again and the returned user name is ignored. The finally block clears
        // it, so it covers only the status, notification and audit calls.
        orbitQuartzListenerService.initializeUserSecurity(context);
        logger.info("job trigger key => {}", context.getTrigger().getKey());
        logger.info("job trigger type => {}", context.getTrigger().getClass().getName());
        logger.info("job fire time => {}", context.getFireTime());
        logger.info("job scheduled time => {}", context.getScheduledFireTime());
        if(context.getNextFireTime()!=null) {
            logger.info("job next fire time => {}", context.getNextFireTime());
        }
        // getJobRunTime is in milliseconds, and Duration renders it in ISO form, so 90500 ms is
        // logged as PT1M30.5S.
        logger.info("job run time => {}", Duration.ofMillis(context.getJobRunTime()));
        logger.info("job key => {}", context.getTrigger().getJobKey());
        logger.info("job class => {}", context.getJobDetail().getJobClass());
        logger.info("job desc => {}", context.getJobDetail().getDescription());
        logger.info("job fire instance id => {}", context.getFireInstanceId());
        try {
            logger.info("job scheduler name => {}", context.getScheduler().getSchedulerName());
            logger.info("job scheduler instance id => {}", context.getScheduler().getSchedulerInstanceId());
            logger.debug("job scheduler summary => {}", context.getScheduler().getMetaData().getSummary());
        } catch (SchedulerException e) {
            logger.trace("EATEN: {}", e.getMessage());
        }
        // A failure in one step skips the later ones: if updateProcessStatus throws, no
        // notifications or completion audit are sent, and the error is only logged.
        try {

            /**
             * Update the completed Process Status
             */
            orbitQuartzListenerService.updateProcessStatus(context, jobException);

            /**
             * Create / Handle Job/Error Notifications
             */
            orbitQuartzListenerService.processNotifications(context, jobException);
            
            // Object info is the trigger key in group.name form, so group DEFAULT and name t1 give
            // DEFAULT.t1.
            AuditEventBuilder builder = new AuditEventBuilder(AuditActionType.JOB, AuditChangeType.COMPLETED, "Completed executing");
            builder.setObjectInfo(context.getTrigger().getKey().toString());
            auditEventRegister.register(builder);
	       
            logger.info("******************job Listener - jobWasExecuted ended******************");
        } catch (Exception ee) {

            logger.error("Error when changing job status after completion.", ee);


        } finally {
        	// Runs whether or not the status update failed, removing every MDC key put in
        	// jobToBeExecuted and dropping the security context so that the next job on this
        	// worker thread inherits none of them.
        	MDC.remove("logFileName");
            MDC.remove("processId");
            MDC.remove("username");
            MDC.remove("version");
            MDC.remove("Core");
            SecurityContextHolder.clearContext();


        }

        // Called after cleanup, so the base class sees no MDC entries or security context.
        super.jobWasExecuted(context, jobException);
    }
}
