package com.mivirel.reporting.job;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.Scheduler;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.UnableToInterruptJobException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Quartz stores the JobDetail's data map back after each run, so changes made to it during a run
 * are seen by the next run.
 */
@PersistJobDataAfterExecution
@Component
public abstract class OrbitInterruptableQuartzJob implements InterruptableJob {
 
    private final Logger logger = LoggerFactory.getLogger(OrbitInterruptableQuartzJob.class);
    
    /**
     * Only ever holds the single key "process_status".
     */
    private Map<String, String> processStatus = new HashMap<String, String>();
    private String errorMsg = "";
    private JobKey jobKey = null;
    /**
     * Written by the executing thread and read by interrupt(), which the scheduler calls from
     * another thread, hence volatile.
     */
    private volatile Thread thisThread;
    
    private volatile boolean isJobInterrupted = false;
     
    /**
     * <p>
     * Called by the <code>{@link org.quartz.Scheduler}</code> when a
     * <code>{@link org.quartz.Trigger}</code> fires that is associated with the
     * <code>Job</code>.
     * </p>
     * 
     * @throws JobExecutionException
     *             if there is an exception while executing the job.
     */
    @Override
    public void execute(JobExecutionContext context)
            throws JobExecutionException {
        // Recorded before executeJob so that interrupt() has a thread to target while the job
        // runs.
        thisThread = Thread.currentThread();
        logger.info("Thread name of the current job: "+thisThread.getName());
        jobKey = context.getJobDetail().getKey();
        logger.info("Job {}, executing at {}", jobKey, new Date() );
     
        try {
            //Execute the business logic using the implementation class
            executeJob(context);
        } finally {
            //Once it out of execute method, job is done, so print it 
            //status and thread will return back to thread pool
            if(isJobInterrupted){
                // Reported whenever interrupt() was called, even if executeJob returned normally.
                logger.info("Job {} did not complete", jobKey);
            } else {
                logger.info("Job {} completed at {}", jobKey, new Date());
            }
        }
    }
    
    //Abstract method which will be overridden by other job implementation
    public abstract void executeJob(JobExecutionContext context) throws JobExecutionException;
    
    protected OrbitJobContext getOrbitJobContext(JobExecutionContext context,Object obj){
    		return new OrbitJobContext(context,obj);
    }
    
    //Set job status  
    protected void setProcessStatus(String status) {
    		processStatus.put("process_status", status);
    }
    
    protected void setProcessStatus(String status,String errorMsg) {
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
     * Fires the job named className in the default group right away, carrying jobDataMap and the
     * current trigger's priority. The description is processId_triggerName, e.g. "42_T1". Returns
     * the new trigger key, or null after any failure, which is logged.
     */
    protected String scheduleJob(JobExecutionContext context,JobDataMap jobDataMap,String className) {
	    Scheduler scheduler = context.getScheduler();
	    
		try {
			
			Long processId = jobDataMap.getLongValue("processId");
			Trigger trigger = TriggerBuilder.newTrigger()
				.forJob(className)
			    .usingJobData(jobDataMap)
			    .startNow().withDescription(processId+"_"+context.getTrigger().getKey().getName()).withPriority(context.getTrigger().getPriority())
	    		.build();
					
			scheduler.scheduleJob(trigger);
			return trigger.getKey().toString();
		} catch (Exception ee) {
			logger.error("Error when submitting scheduler job..");
            logger.error("Error", ee);
		}
		return null;
    }
    
    /**
     * Returns null when the scheduler context cannot be read.
     */
    protected SchedulerContext getSchedulerContext(JobExecutionContext context) {
    		SchedulerContext schedulerContext = null;
			try {
				schedulerContext = context.getScheduler().getContext();
			} catch (SchedulerException e1) {
				logger.error("Error", e1);
			}
			return schedulerContext;
    }
    
    //Called by the scheduler when user wants to interrupt the Job. This
    //is where we need to write the business logic to interrupt the job
    @Override
    public void interrupt() throws UnableToInterruptJobException {
        logger.info("Job {}  -- INTERRUPTING --", jobKey);
         
        // Set before interrupting the thread, so the finally block in execute sees it.
        isJobInterrupted = true;
         
        //this job tries to interrupt the thread so if your job
        //does not act on interrupts, then it might not stop :-(   
        if(thisThread != null){
            thisThread.interrupt();
        }
    }
}
