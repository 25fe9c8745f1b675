/*
 * Wraps the injected Quartz scheduler for the reporting application. Jobs are stored as durable,
 * recoverable JobDetails built from a JobInfo's class name and key. Triggers are built per JobInfo
 * by the trigger builder factory and scheduled after any trigger with the same key is removed, and
 * a calendar a trigger names is loaded from the calendar service on demand. Other methods pause,
 * resume, interrupt, unschedule or inspect jobs and triggers by key; switch the scheduler between
 * started, standby and shutdown; and read process or node log files fully into memory.
 * Database-level clearing and migration go through the extension service.
 */
package com.mivirel.reporting.schedule.service;

import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.schedule.enums.ScheduleState;
import com.mivirel.reporting.schedule.trigger.builder.TriggerBuilderFactory;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.OrbitSchedulerMetaDataDTO;
import com.mivirel.reporting.schedule.vo.QuartzSchedulerInstance;
import com.mivirel.reporting.schedule.vo.ScheduleCalendarDTO;
import com.mivirel.reporting.schedule.vo.TriggerDetail;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.Calendar;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.UnableToInterruptJobException;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Scheduler
 * 
 * Service that delegates scheduling operations to the injected
 * org.quartz.Scheduler and the scheduler extension services.
 */
@Service
public class LocalScheduler {

	private static final Logger logger = LoggerFactory.getLogger(LocalScheduler.class);
	/**
	 * Every Quartz call in this class goes through this single instance, and its name is copied
	 * into returned TriggerDetails and passed as the target of migrations.
	 */
	@Autowired
	private Scheduler scheduler;

	
	@Autowired
	private ProcessService processService;
	
	@Autowired
	private ReportingProperties reportingProperties;
	
	@Autowired
	private TriggerBuilderFactory triggerBuilderFactory;

	@Autowired
	private SchedulerAPIExtensionService schedulerAPIExtensionService;

	@Autowired
	private ScheduleCalendarService scheduleCalendarService;

	@Autowired
	private ConcurrentJobService concurrentJobService;
	
    /**
     * getNodeLogFile appends this name directly to the configured log location with no separator,
     * so any path separator must already be part of one of the two values.
     */
    @Value("${logging.file.name}")
    private String logFileName;
    
	/**
	 * Triggers supplied JobInfo
	 * 
	 * @param jobInfo
	 * @return the details of the scheduled trigger
	 * @throws ClassNotFoundException
	 * @throws SchedulerException
	 * @throws ParseException
	 * @see Scheduler#scheduleJob(Trigger)
	 */
	public TriggerDetail triggerJob(JobInfo jobInfo) throws ClassNotFoundException, SchedulerException, ParseException {
		logger.debug("Entered into trigger Job...");
		logger.debug("Scheduler state is {}", getQuartzState());
		// The job must be stored before scheduleJob(Trigger) runs, because that overload only
		// refers to an existing job by key and Quartz rejects a trigger whose job is not stored.
		registerJobIfNotExists(jobInfo);
		Trigger trigger = triggerBuilderFactory.getTriggerBuilder(jobInfo).buildTrigger(jobInfo);
		return triggerJob(trigger);
	}

	private TriggerDetail triggerJob(Trigger trigger) throws SchedulerException, ParseException {
		// Removing a trigger with the same key first turns rescheduling into a replace; without it
		// Quartz would refuse the new trigger as already existing.
		if (scheduler.checkExists(trigger.getKey())) {
			scheduler.unscheduleJob(trigger.getKey());
		}
		// A calendar is fetched and added only when the trigger names one the scheduler does not
		// yet hold, since Quartz will not schedule a trigger that refers to an unknown calendar.
		if (StringUtils.isNotBlank(trigger.getCalendarName()) && scheduler.getCalendar(trigger.getCalendarName()) == null) {
			ScheduleCalendarDTO scheduleCalendar = scheduleCalendarService.getScheduleCalendarDTOByName(trigger.getCalendarName());
			addCalendar(scheduleCalendar);
		}
		scheduler.scheduleJob(trigger);
		TriggerDetail triggerDetail = SchedulerUtils.getTriggerDetail(trigger);
		// The state is set to CREATED here regardless of the state Quartz itself reports for the
		// new trigger.
		triggerDetail.setState(ScheduleState.CREATED);
		triggerDetail.setSchedName(scheduler.getSchedulerName());
		return triggerDetail;
	}

	private void registerJobIfNotExists(JobInfo jobInfo) throws SchedulerException, ClassNotFoundException {
		// JobKey.jobKey with a single string puts the key in Quartz's default group, so every
		// lookup by jobInfo key in this class addresses that group.
		boolean isExists = scheduler.checkExists(JobKey.jobKey(jobInfo.getJobKey()));
		if (!isExists) {
			logger.warn("Job dose not exists, registering new job with key => {}", jobInfo.getJobKey());
			addJob(jobInfo);
		}
	}

	/**
	 * Pause the Job
	 * 
	 * @param jobInfo the jobInfo
	 * @throws SchedulerException
	 * @see Scheduler#pauseJob(JobKey)
	 */
	public void pauseJob(JobInfo jobInfo) throws SchedulerException {
		logger.debug("Entered into pause Job...");
		JobKey jobKey = JobKey.jobKey(jobInfo.getJobKey());
		scheduler.pauseJob(jobKey);
	}

	/**
	 * Resume Job
	 * 
	 * @param jobInfo the jobInfo
	 * @throws SchedulerException
	 * @see Scheduler#resumeJob(JobKey)
	 */
	public void resumeJob(JobInfo jobInfo) throws SchedulerException {
		logger.debug("Entered into resume Job...");
		JobKey jobKey = JobKey.jobKey(jobInfo.getJobKey());
		scheduler.resumeJob(jobKey);
	}

	/**
	 * UnSchedule job in scheduler
	 * 
	 * @param jobInfo the jobInfo
	 * @throws SchedulerException
	 * @see Scheduler#unscheduleJob(TriggerKey)
	 */
	public void unScheduleJob(JobInfo jobInfo) throws SchedulerException {
		logger.debug("Entered into unSchedule Job...");
		JobKey jobKey = JobKey.jobKey(jobInfo.getJobKey());
		// Only the job's triggers are removed here; the JobDetail stays stored, and deleteJob is
		// the method that removes it.
		List<? extends Trigger> triggersOfJob = scheduler.getTriggersOfJob(jobKey);
		for (Trigger trigger : triggersOfJob) {
			scheduler.unscheduleJob(trigger.getKey());
		}

	}

	/**
	 * Interrupts supplied trigger details
	 * 
	 * @param triggerDetail
	 * @throws SchedulerException
	 * @see Scheduler#interrupt(String)
	 */
	public void interruptTrigger(TriggerDetail triggerDetail) throws SchedulerException {
		logger.debug("Entered into interruptTrigger ...");
		List<JobExecutionContext> currentlyExecutingJobs = scheduler.getCurrentlyExecutingJobs();
		for (JobExecutionContext jobExecutionContext : currentlyExecutingJobs) {

			// The trigger key's string form is compared with the stored key string, so both must
			// use the same group-and-name format; every running instance that matches is
			// interrupted, and nothing happens if none is running.
			if (jobExecutionContext.getTrigger().getKey().toString().equals(triggerDetail.getTriggerKey())) {
				String fireInstanceId = jobExecutionContext.getFireInstanceId();
				logger.info("Interrupting trigger=>{} with FireInstanceId=>{}", triggerDetail.getTriggerKey(), fireInstanceId);
				interruptFireInstance(fireInstanceId);
			}
		}
	}

	/**
	 * Interrupts supplied FireInstanceId
	 * 
	 * @param fireInstanceId
	 * @throws UnableToInterruptJobException
	 * @see Scheduler#interrupt(String)
	 */
	public void interruptFireInstance(String fireInstanceId) throws UnableToInterruptJobException {
		logger.debug("Entered into interruptFireInstance => {}", fireInstanceId);
		scheduler.interrupt(fireInstanceId);
	}

	/**
	 * Interrupts the Job
	 * 
	 * @param jobInfo the jobInfo
	 * @throws UnableToInterruptJobException
	 * @see Scheduler#interrupt(JobKey)
	 */
	public void interruptJob(JobInfo jobInfo) throws UnableToInterruptJobException {
		logger.debug("Entered into interruptJob...");
		JobKey jobKey = JobKey.jobKey(jobInfo.getJobKey());
		// Interrupting by JobKey reaches all currently running instances of that job, unlike
		// interruptFireInstance, which targets one execution.
		scheduler.interrupt(jobKey);
	}

	/**
	 * Get log file content by passing process Id
	 * 
	 * @param processId
	 * @return the log file content
	 * @throws IOException
	 */
	public byte[] getProcessLogFile(long processId) throws IOException {
		// The process returned by findProcess is used directly, and the whole file is read into a
		// byte array, so memory use grows with the file size.
		com.mivirel.reporting.domain.Process process = processService.findProcess(processId);
		File file = new File(process.getLogFilePath());
		try (FileInputStream fileInputStream = new FileInputStream(file)) {
			return IOUtils.toByteArray(fileInputStream);
		}
	}
	
	/**
	 * Get Output file content by passing process id
	 * 
	 * @param processId
	 * @return the output file content
	 * @throws IOException
	 */

	public byte[] getoutputFile(long processId) throws IOException {
		// Works like getProcessLogFile but reads the process's output file path instead.
		com.mivirel.reporting.domain.Process process = processService.findProcess(processId);
		File file = new File( process.getOutputFilePath());
		try (FileInputStream fileInputStream = new FileInputStream(file)) {
			return IOUtils.toByteArray(fileInputStream);
		}
	}
	
	public byte[] getNodeLogFile() throws IOException {
		// The file is read fully into memory, and the stream is closed by try-with-resources even
		// when reading fails.
		File file = new File(reportingProperties.getOrbLogLocation() + logFileName);
		try (FileInputStream fileInputStream = new FileInputStream(file)) {
			return IOUtils.toByteArray(fileInputStream);
		}
	}

	/**
	 * To get Trigger details
	 * 
	 * @param trigKey key
	 * @return TriggerDetail
	 * @throws SchedulerException
	 */
	public TriggerDetail getTriggerDetail(String trigKey) throws SchedulerException {
		// An empty key is rejected before lookup, and a key matching no trigger also ends in
		// IllegalStateException, so callers never receive null.
		if (trigKey == null || trigKey.isEmpty()) {
			throw new IllegalStateException("Trigger Key is null.");
		}
		logger.debug("Scheduler state is {}", getQuartzState());
		TriggerKey triggerKey = SchedulerUtils.getTriggerKeyFromKey(trigKey);
		Trigger trigger = scheduler.getTrigger(triggerKey);
		if (trigger != null) {
			TriggerDetail triggerDetail = SchedulerUtils.getTriggerDetail(trigger);
			triggerDetail.setSchedName(scheduler.getSchedulerName());
			return triggerDetail;
		}
		throw new IllegalStateException("Trigger Not Found.");
	}

	/**
	 * To get quartz scheduled state
	 * 
	 * @return the state name
	 * @throws SchedulerException
	 */
	public String getQuartzState() throws SchedulerException {
		// The order of checks matters: Quartz's isStarted stays true once start has been called,
		// even in standby or after shutdown, so shutdown and standby must be tested first.
		if (scheduler.isShutdown()) {
			logger.info("Scheduler is in shutdown state");
			return "SHUTDOWN";
		} else if (scheduler.isInStandbyMode()) {
			logger.info("Scheduler is in standby state...");
			return "STANDBY";
		} else if (scheduler.isStarted()) {
			logger.info("Scheduler is in started state...");
			return "STARTED";
		} else {
			return "UNKNOWN";
		}
	}

	/**
	 * To start the scheduler
	 * 
	 * @return always true
	 * @throws SchedulerException
	 */
	public boolean start() throws SchedulerException {
		scheduler.start();
		return true;
	}

	/**
	 * To stop the scheduler.
	 * 
	 * @return always true
	 * @throws SchedulerException
	 */
	public boolean shutdown() throws SchedulerException {
		scheduler.shutdown();
		return true;
	}

	/**
	 * To hold the scheduler
	 * 
	 * @return false if the scheduler is already shut down, true otherwise
	 * @throws SchedulerException
	 */
	public boolean standby() throws SchedulerException {
		// A shut-down scheduler is left untouched and reported with false instead of being asked
		// to enter standby.
		if (scheduler.isShutdown()) {
			return false;
		}
		scheduler.standby();
		return true;
	}

	/**
	 * To get orbit scheduler details
	 * 
	 * @return the scheduler meta data
	 * @throws SchedulerException
	 */
	public OrbitSchedulerMetaDataDTO getMetaData() throws SchedulerException {
		return new OrbitSchedulerMetaDataDTO(scheduler.getMetaData());
	}

	/**
	 * To unschedule the trigger
	 * 
	 * @param triggerDetail
	 * @throws SchedulerException
	 */
	public void unScheduleTrigger(TriggerDetail triggerDetail) throws SchedulerException {
		logger.debug("Entered into unScheduleTrigger...");
		TriggerKey triggerKey = SchedulerUtils.getTriggerKeyFromTriggerDetail(triggerDetail);
		scheduler.unscheduleJob(triggerKey);
	}

	/**
	 * To pause the trigger
	 * 
	 * @param triggerDetail
	 * @throws SchedulerException
	 */
	public void pauseTrigger(TriggerDetail triggerDetail) throws SchedulerException {
		logger.debug("Entered into pause Trigger...");
		TriggerKey triggerKey = SchedulerUtils.getTriggerKeyFromTriggerDetail(triggerDetail);
		scheduler.pauseTrigger(triggerKey);
	}

	/**
	 * To resume the trigger
	 * 
	 * @param triggerDetail
	 * @throws SchedulerException
	 */
	public void resumeTrigger(TriggerDetail triggerDetail) throws SchedulerException {
		logger.debug("Entered into resumeTrigger...");
		TriggerKey triggerKey = SchedulerUtils.getTriggerKeyFromTriggerDetail(triggerDetail);
		scheduler.resumeTrigger(triggerKey);
	}

	
	/**
	 * Adds the JobDetail
	 * 
	 * @param jobInfo
	 * @throws ClassNotFoundException
	 * @throws SchedulerException
	 * @see Scheduler#addJob(JobDetail, boolean)
	 */
	public void addJob(JobInfo jobInfo) throws ClassNotFoundException, SchedulerException {
		// The class name must resolve on the classpath, or ClassNotFoundException propagates;
		// storeDurably keeps the job stored with no triggers, and requestRecovery asks Quartz to
		// re-run it after a crash.
		Class clazz = Class.forName(jobInfo.getClassName());
		JobDetail jobDetail =JobBuilder.newJob(clazz).withIdentity(jobInfo.getJobKey())
				.withDescription(jobInfo.getJobName()).storeDurably(true)
				.requestRecovery(true).build();
		// Passing true replaces any existing job with the same key instead of failing.
		scheduler.addJob(jobDetail, true);
	}

	/**
	 * To remove a particular job
	 * 
	 * @param jobInfo
	 * @throws SchedulerException
	 */
	public void deleteJob(JobInfo jobInfo) throws SchedulerException {
		JobKey jobKey = JobKey.jobKey(jobInfo.getJobKey());
		scheduler.deleteJob(jobKey);
	}

	/**
	 * Each trigger is looked up again through getTriggerDetail by its key string, so a trigger
	 * removed between the two calls raises IllegalStateException.
	 */
	public List<TriggerDetail> getJobTriggerDetails(JobInfo jobInfo) throws SchedulerException {
		List<TriggerDetail> details = new ArrayList<>();
		JobKey jobKey = JobKey.jobKey(jobInfo.getJobKey());
		List<? extends Trigger> triggersOfJob = scheduler.getTriggersOfJob(jobKey);
		for (Trigger trigger : triggersOfJob) {
			details.add(getTriggerDetail(trigger.getKey().toString()));
		}
		return details;
	}

	public List<TriggerDetail> getDefaultGroupTriggerDetails() throws SchedulerException {
		List<TriggerDetail> details = new ArrayList<>();

		// Only triggers in Quartz's default group are listed; triggers in other groups are left
		// out.
		Set<TriggerKey> triggerKeys = scheduler.getTriggerKeys(GroupMatcher.groupEquals(Scheduler.DEFAULT_GROUP));
		for (TriggerKey triggerKey : triggerKeys) {
			details.add(getTriggerDetail(triggerKey.toString()));
		}
		return details;
	}

	public boolean pauseAll() throws SchedulerException {
		logger.debug("Pausing all triggers...");
		scheduler.pauseAll();
		return true;
	}

	public boolean getDefaultTriggerGroupPausedState() throws SchedulerException {
		logger.debug("Getting paused state of the default trigger group...");
		return scheduler.getPausedTriggerGroups().contains(Scheduler.DEFAULT_GROUP);
	}

	public boolean resumeAll() throws SchedulerException {
		logger.debug("Resuming all triggers...");
		scheduler.resumeAll();
		return true;
	}

	public void addCalendar(ScheduleCalendarDTO scheduleCalendarDTO) throws SchedulerException, ParseException {
		logger.info("adding calendar..." );
		Calendar calendar = SchedulerUtils.buildCalendar(scheduleCalendarDTO);
		// The two true flags replace any calendar with this name and make triggers that use it
		// recompute their fire times.
		scheduler.addCalendar(scheduleCalendarDTO.getName(), calendar, true, true);
	}

	public boolean deleteCalendar(String calendarName)  throws SchedulerException {
		logger.info("deleting calendar..." );
		// Returns false when no calendar with this name was stored.
		return scheduler.deleteCalendar(calendarName);
	}

	public List<String> getCalendarNames() throws SchedulerException {
		logger.info("getting calendar names..." );
		return scheduler.getCalendarNames();
	}

	public Calendar getCalendar(String calendarName)  throws SchedulerException {
		logger.info("getting calendar..." );
		// A blank name yields null, so getNextFireEvents passes no calendar for triggers that have
		// none.
		if (StringUtils.isNotBlank(calendarName)) {
			return scheduler.getCalendar(calendarName);
		}
		return null;
	}

	public boolean clear() throws SchedulerException, SQLException {
		logger.info("****************started clearing scheduler data****************");
		// Custom trigger extensions are cleared before Quartz's own data; if that step throws, the
		// scheduler data is not cleared.
		schedulerAPIExtensionService.clearCustomTriggerExtensions();
		scheduler.clear();
		return true;
	}

	public List<Long> getNextFireEvents(int noOfEvents, Date startDate, Date endDate, String triggerKey) throws SchedulerException {
		logger.info("generating next fire times of trigger {}", triggerKey);
		// Stays empty when no trigger matches the key, so a missing trigger yields an empty list
		// rather than an error.
		List<Long> fireEvents =new ArrayList<>();
		// keep the requested number of events within 0..1000
		if (noOfEvents > 1000) {
			// For example, a request for 5000 events is cut to 1000, and a request for -3 becomes
			// 0.
			noOfEvents = 1000;
		} else if (noOfEvents < 0) {
			noOfEvents = 0;
		}
		TriggerKey trigKey = SchedulerUtils.getTriggerKeyFromKey(triggerKey);
		Trigger trigger = scheduler.getTrigger(trigKey);
		if (trigger != null) {
			// Uses the trigger's own calendar, if it has one, so excluded times are left out of
			// the generated fire times.
			fireEvents = SchedulerUtils.getFireEvents(noOfEvents, startDate, endDate,getCalendar(trigger.getCalendarName()), trigger);
		}
		return fireEvents;
	}

	public List<String> getTriggersOfInstance(String instanceName) throws SQLException {
		return schedulerAPIExtensionService.getTriggersOfInstance(instanceName);
	}

	public void migrateAndClearQuartzObjects(String oldInstanceName) throws SchedulerException, SQLException {
		// Objects are moved from the named old instance to this scheduler's current instance name.
		schedulerAPIExtensionService.migrateAndClearQuartzObjects(oldInstanceName, scheduler.getSchedulerName());
	}

	public void migrateAndClearTrigger(JobInfo jobInfo) throws SchedulerException, SQLException {
		// The JobInfo's trigger key string is parsed, but only its name part is passed on, so the
		// group is not used in the migration.
		TriggerKey triggerKey = SchedulerUtils.getTriggerKeyFromKey(jobInfo.getTriggerKey());
		schedulerAPIExtensionService.migrateAndClearTrigger(triggerKey.getName(), scheduler.getSchedulerName());
	}

	public List<QuartzSchedulerInstance> getSchedulerState() throws SQLException {
		return schedulerAPIExtensionService.getSchedulerState();
	}

	public void clearJobDetails() throws SQLException {
		schedulerAPIExtensionService.clearJobDetails();
		// Quartz job registrations are rebuilt right after the job details are cleared, so the
		// scheduler is not left without its registered jobs.
		concurrentJobService.registerQuartzJobs();
	}
	
}
