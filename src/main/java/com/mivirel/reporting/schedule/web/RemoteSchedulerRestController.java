/*
 * Exposes the inherited LocalScheduler operations over HTTP under /web/secure/schedule/remote, so
 * another node can drive this scheduler. Most endpoints delegate to the matching superclass method
 * and return its result, or the SUCCESS string, in a 200 response. Endpoints that take a JSON body
 * check validation first and turn any binding error into NoHTMLScriptAllowedException before the
 * scheduler is touched. Checked exceptions from the superclass are not caught in the endpoints;
 * they reach the @ExceptionHandler methods here, and each of those maps its type to a 500 with a
 * plain-text message. The status endpoint merges version properties, scheduler metadata and
 * configured values into one node status object.
 */
package com.mivirel.reporting.schedule.web;

import com.fasterxml.jackson.databind.node.TextNode;
import com.mivirel.reporting.dto.OrbitNodeStatusDTO;
import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.remote.services.NodeNameType;
import com.mivirel.reporting.remote.services.NodeStatusType;
import com.mivirel.reporting.schedule.service.LocalScheduler;
import com.mivirel.reporting.schedule.vo.OrbitSchedulerMetaDataDTO;
import com.mivirel.reporting.schedule.vo.ScheduleCalendarDTO;
import com.mivirel.reporting.schedule.vo.TriggerDetail;
import com.mivirel.reporting.services.diagnostics.NodeInfo;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.exception.NoHTMLScriptAllowedException;
import com.mivirel.reporting.web.util.VersionUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.quartz.Calendar;
import org.quartz.SchedulerException;
import org.quartz.UnableToInterruptJobException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for receiving Jobs through remote invocation
 */
@CrossOrigin
@RestController
@RequestMapping("/web/secure/schedule/remote")
public class RemoteSchedulerRestController extends LocalScheduler {

	/**
	 * Fixed body for endpoints whose scheduler call has no result, so callers always get a
	 * non-empty 200 body on success.
	 */
	private static final String SUCCESS = "Success";

	/**
	 * Only getNodeStatus uses this logger, at debug level.
	 */
	private static final Logger logger = LoggerFactory.getLogger(RemoteSchedulerRestController.class);

	/**
	 * Supplies the scheduler URL that getNodeStatus reports as this node's address.
	 */
	@Autowired
	private ReportingProperties reportingProperties;

	/**
	 * Provides the property map that getNodeStatus extends with scheduler entries.
	 */
	@Autowired
	private VersionUtil versionUtil;

	/**
	 * Resolved from logging.file.name with no default, so that property must be set for this bean
	 * to be created; it is reported to callers in the node status.
	 */
	@Value("${logging.file.name}")
    private String logFileName;
	
	/**
	 * Reached from triggerJob and addJob when the job class named in the JobInfo cannot be loaded;
	 * the exception message is passed through to the caller.
	 */
	@ExceptionHandler(ClassNotFoundException.class)
	@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
	public ResponseEntity<String> classNotFoundExceptionHandle(ClassNotFoundException exception) {
		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
				.body("Job class not found => " + exception.getMessage());
	}

	/**
	 * Raised by every body-taking endpoint when validation fails; the response gives no detail of
	 * which field was rejected.
	 */
	@ExceptionHandler(NoHTMLScriptAllowedException.class)
	@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
	public ResponseEntity<String> noHTMLScriptAllowedExceptionHandle(NoHTMLScriptAllowedException exception) {
		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
				.body("No HTML Scripts Allowed in the request...");
	}

	/**
	 * Covers failures from most delegated scheduler calls, with the Quartz message appended to the
	 * body.
	 */
	@ExceptionHandler(SchedulerException.class)
	@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
	public ResponseEntity<String> schedulerExceptionHandle(SchedulerException exception) {
		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
				.body("SchedulerException => " + exception.getMessage());
	}

	/**
	 * Reached from triggerJob and addCalendar when a value in the request cannot be parsed.
	 */
	@ExceptionHandler(ParseException.class)
	@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
	public ResponseEntity<String> parseExceptionHandle(ParseException exception) {
		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
				.body("Cannot parse request => " + exception.getMessage());
	}

	/**
	 * Reached from the interrupt-job and interrupt-fire-instance endpoints when the running job
	 * cannot be interrupted.
	 */
	@ExceptionHandler(UnableToInterruptJobException.class)
	@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
	public ResponseEntity<String> unableToInterruptJobExceptionHandle(UnableToInterruptJobException exception) {
		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
				.body("UnableToInterruptJobException => " + exception.getMessage());
	}

	/**
	 * Reached from the process log, process output and node log downloads when a file cannot be
	 * read.
	 */
	@ExceptionHandler(IOException.class)
	@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
	public ResponseEntity<String> ioExceptionHandle(IOException exception) {
		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
				.body("IOException occurred => " + exception.getMessage());
	}
	
	/**
	 * Reached from clearSchedules, the only endpoint here declaring SQLException.
	 */
	@ExceptionHandler(SQLException.class)
	@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
	public ResponseEntity<String> sQLExceptionHandle(SQLException exception) {
		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
				.body("IOException occurred => " + exception.getMessage());
	}
	
	/**
	 * Spring picks the most specific matching handler, so this one only receives exceptions not
	 * listed above, such as runtime exceptions; a null message appears literally as "null" in the
	 * body.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
	public ResponseEntity<String> exceptionHandle(Exception exception) {
		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
				.body("Exception occurred => " + exception.getMessage());
	}

	/***************************************** SCHEDULER *************************************************************/

	@PostMapping("/trigger-job")
	public ResponseEntity<TriggerDetail> triggerJob(@Valid @RequestBody JobInfo jobInfo, BindingResult bindingResult)
			throws ClassNotFoundException, SchedulerException, ParseException, NoHTMLScriptAllowedException {
		// Because a BindingResult follows the @Valid argument, Spring does not reject invalid
		// input itself; this check is the only thing stopping invalid bodies, and the same pattern
		// repeats in every body-taking endpoint.
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		// Returns the TriggerDetail produced by the superclass for the newly scheduled trigger.
		return ResponseEntity.ok(super.triggerJob(jobInfo));
	}

	@PostMapping("/pause-job")
	public ResponseEntity<String> pauseJob(@Valid @RequestBody JobInfo jobInfo, BindingResult bindingResult)
			throws NoHTMLScriptAllowedException, SchedulerException {
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		// The job to pause is identified by the fields of the posted JobInfo.
		super.pauseJob(jobInfo);
		return ResponseEntity.ok(SUCCESS);
	}

	@PostMapping("/resume-job")
	public ResponseEntity<String> resumeJob(@Valid @RequestBody JobInfo jobInfo, BindingResult bindingResult)
			throws SchedulerException, NoHTMLScriptAllowedException {
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		super.resumeJob(jobInfo);
		return ResponseEntity.ok(SUCCESS);
	}

	@PostMapping("/unschedule-job")
	public ResponseEntity<String> unScheduleJob(@Valid @RequestBody JobInfo jobInfo, BindingResult bindingResult)
			throws SchedulerException, NoHTMLScriptAllowedException {
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		// Removes the job's scheduling through the superclass; the response is SUCCESS whenever no
		// exception is thrown.
		super.unScheduleJob(jobInfo);
		return ResponseEntity.ok(SUCCESS);
	}
	
	@PostMapping("/interrupt-job")
	public ResponseEntity<String> interruptJob(@Valid @RequestBody JobInfo jobInfo, BindingResult bindingResult)
			throws UnableToInterruptJobException, NoHTMLScriptAllowedException {
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		// An interrupt failure surfaces as UnableToInterruptJobException and goes to its own
		// handler above.
		super.interruptJob(jobInfo);
		return ResponseEntity.ok(SUCCESS);
	}

	/**
	 * Overloads interruptJob with a TriggerDetail parameter; Java tells the two apart by parameter
	 * type, and Spring by their different paths.
	 */
	@PostMapping("/interrupt-trigger")
	public ResponseEntity<String> interruptJob(@Valid @RequestBody TriggerDetail triggerDetail, BindingResult bindingResult)
			throws SchedulerException, NoHTMLScriptAllowedException {
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		super.interruptTrigger(triggerDetail);
		return ResponseEntity.ok(SUCCESS);
	}

	/**
	 * The body is a bare JSON string, read as a TextNode; asText returns its content without the
	 * JSON quotes, so a body of "abc" with quotes passes abc.
	 */
	@PostMapping("/interrupt-fire-instance")
	public ResponseEntity<String> interruptFireInstance(@Valid @RequestBody TextNode trigKey, BindingResult bindingResult)
			throws NoHTMLScriptAllowedException, UnableToInterruptJobException {
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		super.interruptFireInstance(trigKey.asText());
		return ResponseEntity.ok(SUCCESS);
	}
	
	/**
	 * Returns the raw bytes of a process's log file as an octet stream; the required processId
	 * query parameter picks the process.
	 */
	@GetMapping (value="/get-process-log", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)	
	public ResponseEntity<byte[]> getProcLogFile(@RequestParam("processId") long processId) throws IOException {
	    return ResponseEntity.ok(super.getProcessLogFile(processId));
	}
	
	/**
	 * Same as the process log endpoint, but returns the process's output file.
	 */
	@GetMapping (value="/get-process-output", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)	
	public ResponseEntity<byte[]> getoutFile(@RequestParam("processId") long processId) throws IOException {
	    return ResponseEntity.ok(super.getoutputFile(processId));
	}
	
	/**
	 * Returns this node's own log file; no parameters are needed.
	 */
	@GetMapping (value="/get-node-log", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)	
	public ResponseEntity<byte[]> getLogFile() throws IOException {
	    return ResponseEntity.ok(super.getNodeLogFile());
	}
	
	/**
	 * Builds the status reported for this scheduler node by merging version properties with live
	 * scheduler metadata.
	 */
	@PostMapping("/get-status")
	public ResponseEntity<OrbitNodeStatusDTO> getNodeStatus() throws SchedulerException {
		// Queries the Quartz state separately from the value stored below, so the logged and
		// reported states come from two calls.
		logger.debug("Scheduler state is {}", getQuartzState());
        // The map returned here is written to directly, so it must be mutable; the put calls below
        // add or replace the scheduler keys in it.
        Map<String,String> nodeProperties = versionUtil.getProductVersion();
        OrbitSchedulerMetaDataDTO metaData = super.getMetaData();
        nodeProperties.put("scheduler_name", metaData.getSchedulerName());
        nodeProperties.put("instance_name", metaData.getSchedulerInstanceId());
        nodeProperties.put("scheduler_state", super.getQuartzState());
        // running_since is only present when the scheduler has a start time; it is stored as epoch
        // milliseconds in decimal, so a Date 1000 ms after the epoch gives "1000".
        if(metaData.getRunningSince() != null) {
        	nodeProperties.put("running_since", Long.toString(metaData.getRunningSince().getTime()));
        }
        // The status is always RUNNING whatever the Quartz state, so a node in standby still
        // reports RUNNING and callers must read scheduler_state to tell the difference.
        OrbitNodeStatusDTO status = new OrbitNodeStatusDTO(NodeNameType.SCHEDULER);
        status.setProperties(nodeProperties);
        status.setLogFileName(logFileName);
        status.setNodeUrl(reportingProperties.getSchedulerUrl());
        status.setStatus(NodeStatusType.RUNNING);
        // A newly built NodeInfo is attached; its contents are set by its own constructor.
        status.setInfo(new NodeInfo());
        return ResponseEntity.ok(status);
	}
	
	/**
	 * The trigger key comes as a bare JSON string, unwrapped with asText as in
	 * interrupt-fire-instance.
	 */
	@PostMapping("/get-trigger-detail")
	public ResponseEntity<TriggerDetail> getTriggerDetail(@Valid @RequestBody TextNode trigKey, BindingResult bindingResult) throws NoHTMLScriptAllowedException, SchedulerException {
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		return ResponseEntity.ok(super.getTriggerDetail(trigKey.asText()));
	}
	
	/**
	 * Returns every trigger attached to the job described by the posted JobInfo.
	 */
	@PostMapping("/get-trigger-details-of-job")
	public ResponseEntity<List<TriggerDetail>> getJobTriggerDetails(@Valid @RequestBody JobInfo jobInfo, BindingResult bindingResult) throws NoHTMLScriptAllowedException, SchedulerException {
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		return ResponseEntity.ok(super.getJobTriggerDetails(jobInfo));
	}

	/**
	 * Takes no body; lists the triggers of the default group as the superclass resolves it.
	 */
	@PostMapping("/get-trigger-details-of-default-group")
	public ResponseEntity<List<TriggerDetail>> getDefaultGroupTriggerDetls() throws SchedulerException {
		return ResponseEntity.ok(super.getDefaultGroupTriggerDetails());
	}
	
	/**
	 * Returns the superclass's text form of the Quartz scheduler state, the same value
	 * getNodeStatus stores under scheduler_state.
	 */
	@PostMapping("/get-quartz-state")
	public ResponseEntity<String> getQuartzSchedulerState() throws SchedulerException{
		return ResponseEntity.ok(super.getQuartzState());
	}
	
	/************ Quartz wrapper methods ***********************************************************************************************************/

	/**
	 * Startup the scheduler
	 * @return
	 * @throws SchedulerException
	 */
	@PostMapping("/start")
	public ResponseEntity<Boolean> schedulerStart() throws SchedulerException {
		// Passes on the Boolean returned by the superclass start call unchanged.
		return ResponseEntity.ok(super.start());
	}

	/**
	 * Shutdown the scheduler
	 * @return
	 * @throws SchedulerException
	 */
	@PostMapping("/shutdown")
	public ResponseEntity<Boolean> schedulerShutdown() throws SchedulerException {
		// Passes on the Boolean returned by the superclass shutdown call unchanged.
		return ResponseEntity.ok(super.shutdown());
	}

	/**
	 * Put the scheduler in standby state
	 * @return
	 * @throws SchedulerException
	 */
	@PostMapping("/standby")
	public ResponseEntity<Boolean> schedulerStandby() throws SchedulerException {
		// Passes on the Boolean returned by the superclass standby call unchanged.
		return ResponseEntity.ok(super.standby());
	}

	/**
	 * The same metadata object that getNodeStatus reads its name, instance ID and start time from.
	 */
	@PostMapping("/get-meta-data")
	public ResponseEntity<OrbitSchedulerMetaDataDTO> getSchedulerMetaData() throws SchedulerException {
		return ResponseEntity.ok(super.getMetaData());
	}

	/**
	 * Passes on the superclass's Boolean for resuming all jobs.
	 */
	@PostMapping("/resume-all")
	public ResponseEntity<Boolean> resumeAllJobs() throws SchedulerException {
		return ResponseEntity.ok(super.resumeAll());
	}
	
	/**
	 * Reports the superclass's paused flag for the default trigger group.
	 */
	@PostMapping("/get-default-trigger-group-paused-state")
	public ResponseEntity<Boolean> getDefaultTriggerGroupPausedSte() throws SchedulerException {
		return ResponseEntity.ok(super.getDefaultTriggerGroupPausedState());
	}
	

	/**
	 * Passes on the superclass's Boolean for pausing all jobs.
	 */
	@PostMapping("/pause-all")
	public ResponseEntity<Boolean> pauseAllJobs() throws SchedulerException {
		return ResponseEntity.ok(super.pauseAll());
	}

	/**
	 * Acts on a single trigger described by the posted TriggerDetail, unlike unschedule-job, which
	 * takes a JobInfo.
	 */
	@PostMapping("/unschedule-trigger")
	public ResponseEntity<String> unScheduleTrigger(@Valid @RequestBody TriggerDetail triggerDetail, BindingResult bindingResult)
			throws NoHTMLScriptAllowedException, SchedulerException {
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		super.unScheduleTrigger(triggerDetail);
		return ResponseEntity.ok(SUCCESS);
	}

	/**
	 * Pauses a single trigger; the job and its other triggers are passed to nothing here.
	 */
	@PostMapping("/pause-trigger")
	public ResponseEntity<String> pauseTrigger(@Valid @RequestBody TriggerDetail triggerDetail, BindingResult bindingResult)
			throws NoHTMLScriptAllowedException, SchedulerException {
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		super.pauseTrigger(triggerDetail);
		return ResponseEntity.ok(SUCCESS);
	}
	
	/**
	 * Resumes a single trigger identified by the posted TriggerDetail.
	 */
	@PostMapping("/resume-trigger")
	public ResponseEntity<String> resumeTrigger(@Valid @RequestBody TriggerDetail triggerDetail, BindingResult bindingResult)
			throws NoHTMLScriptAllowedException, SchedulerException {
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		super.resumeTrigger(triggerDetail);
		return ResponseEntity.ok(SUCCESS);
	}
	
	/**
	 * Registers the job through the superclass; an unloadable job class ends in the
	 * ClassNotFoundException handler.
	 */
	@PostMapping("/add-job")
	public ResponseEntity<String> addJob(@Valid @RequestBody JobInfo jobInfo, BindingResult bindingResult)
			throws ClassNotFoundException, NoHTMLScriptAllowedException, SchedulerException {
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		super.addJob(jobInfo);
		return ResponseEntity.ok(SUCCESS);
	}
	
	/**
	 * Deletes the job identified by the posted JobInfo through the superclass.
	 */
	@PostMapping("/delete-job")
	public ResponseEntity<String> deleteJob(@Valid @RequestBody JobInfo jobInfo, BindingResult bindingResult)
			throws NoHTMLScriptAllowedException, SchedulerException {
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		super.deleteJob(jobInfo);
		return ResponseEntity.ok(SUCCESS);
	}

	/**** CALENDAR *****************************************************************************************/
	@PostMapping("/add-calendar")
	public ResponseEntity<String> addCalendar(@Valid @RequestBody ScheduleCalendarDTO newCalendar, BindingResult bindingResult)
			throws SchedulerException, ParseException, NoHTMLScriptAllowedException {
		// Adding a calendar may raise ParseException from the calendar's content as well as
		// SchedulerException.
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		super.addCalendar(newCalendar);
		return ResponseEntity.ok(SUCCESS);
	}
	
	/**
	 * The calendar name is a bare JSON string; the Boolean from the superclass is returned as-is.
	 */
	@PostMapping("/delete-calendar")
	public ResponseEntity<Boolean> deleteCalendar(@Valid @RequestBody TextNode calendarName, BindingResult bindingResult)
			throws SchedulerException, NoHTMLScriptAllowedException {
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		return ResponseEntity.ok(super.deleteCalendar(calendarName.asText()));
	}
	
	@PostMapping("/get-calendar-names")
	public ResponseEntity<List<String>> getScheduleCalendarNames() throws SchedulerException {
		// Takes no body and returns the calendar names as a JSON array.
		return ResponseEntity.ok(super.getCalendarNames());
	}
	
	/**
	 * Returns the Quartz Calendar object itself, leaving its JSON form to Jackson.
	 */
	@PostMapping("/get-calendar")
	public ResponseEntity<Calendar> getCalendar(@Valid @RequestBody TextNode calendarName, BindingResult bindingResult) throws SchedulerException, NoHTMLScriptAllowedException {
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		return ResponseEntity.ok(super.getCalendar(calendarName.asText()));
	}
	
	/*** SCHEDULE ********************************************************************************************/	
	
	/**
	 * Clear the Scheduler
	 * @return
	 * @throws SchedulerException
	 * @throws SQLException 
	 */
	@PostMapping("/clear")
	public ResponseEntity<Boolean> clearSchedules() throws SchedulerException, SQLException {
		// Clearing may raise SQLException as well as SchedulerException; the superclass's Boolean
		// is returned unchanged.
		return ResponseEntity.ok(super.clear());
	}
	
}
