/*
 * Keeps the stored records of scheduled job runs (Process entities arranged as parents with
 * delivery and notification children) and builds read views of them. Runs are created in a
 * SCHEDULED/PENDING or STARTED/RUNNING state, moved between states by the setTo*State and
 * changeStateAndPhase methods, soft-deleted, or interrupted through SchedulerProxy or an external
 * request cancel. Almost every write goes through saveOrbitProcess, so one repository save is the
 * main persistence point. executeProcessJob is the scheduling entry: it checks access and fills
 * user, tenant, offset and job id on the OrbitProcess, hands it to OrbitSchedulerService, then
 * registers an audit event. Status and phase are stored as strings and compared against enum
 * values, and several transitions keep a FAILURE or PARTIAL status that a child already set
 * instead of overwriting it.
 */
package com.mivirel.reporting.schedule.service;

import com.google.common.base.Joiner;
import com.mivirel.reporting.domain.Process;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.dto.AclSecurityDTO;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.ScheduleAuditTranslator;
import com.mivirel.reporting.repositories.AuthorityDetailsRepository;
import com.mivirel.reporting.repositories.ProcessRepository;
import com.mivirel.reporting.schedule.enums.DeliveryType;
import com.mivirel.reporting.schedule.enums.OrbitProcessPhaseType;
import com.mivirel.reporting.schedule.enums.OrbitProcessStatusType;
import com.mivirel.reporting.schedule.enums.OrbitProcessType;
import com.mivirel.reporting.schedule.vo.CronExpressionDefinition;
import com.mivirel.reporting.schedule.vo.Notification;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.OrbitProcessDetail;
import com.mivirel.reporting.schedule.vo.OutputDelivery;
import com.mivirel.reporting.schedule.vo.ScheduleOutput;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.OracleErpAdapter;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton whose collaborators are all field-injected, so methods keep no per-call state
 * beyond the entities they load and save.
 */
@Service
public class ProcessService implements IProcessService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessService.class);

	@Autowired
	private ReportingProperties reportingProperties;

	@Autowired
	private ProcessRepository processRepository;

	@Autowired
	private OrbitSchedulerService orbitSchedulerService;

	@Autowired
	private MetaObjectService metaObjectService;

	@Autowired
	private OracleErpAdapter oracleErpAdapter;

	@Autowired
	private AuthorityDetailsRepository authorityDetailsRepository;

	@Autowired
	private SchedulerProxy schedulerProxy;

	@Autowired
	private ConcurrentJobService concurrentJobService;

	/**
	 * Receives an AuditEventBuilder for job deletion, interruption and scheduling; each register
	 * call gets a builder filled in just before it.
	 */
	@Autowired
	private EventRegister<AuditEvent> auditEventRegister;


	/**
	 * Returns null instead of throwing when no row has the id; most callers below use the result
	 * directly, so they expect the id to exist.
	 */
	public Process findProcess(Long processId) {
		return processRepository.findById(processId).orElse(null);
	}

	public List<OrbitProcessDetail> getExportProcesses(Long userId, String querySearch, Pageable pageable) {
		return processRepository.findExportProcesses(userId, querySearch, pageable);
	}

	/**
	 * Takes the same user and search filters as getExportProcesses but without paging, and returns
	 * a count instead of rows.
	 */
	public Long findCountReportDownloadRecordsById(Long userId, String querySearch) {
		return processRepository.findCountReportDownloadRecordsById(userId, querySearch);
	}

	/**
	 * Lists the parent first, if it has an output file, then each child that has an output file
	 * and is not soft-deleted. A parent with no output file but with children yields only the
	 * child entries.
	 */
	public List<ScheduleOutput> getAllProcesseOutputs(Long processId) {
		List<ScheduleOutput> outputs = new ArrayList<ScheduleOutput>();
		Process process = findProcess(processId);
		
		// The parent's own softDelete flag is not checked here, unlike the children's.
		if( process.getOutputFilePath() != null) {
			ScheduleOutput scheduleOutput = new ScheduleOutput();
			scheduleOutput.setProcessId(process.getId());
			scheduleOutput.setOutputFilePath(process.getOutputFilePath());
			scheduleOutput.setOutputType(process.getOutputType());
			scheduleOutput.setPhase(getInitCapString(process.getPhase()));;
			scheduleOutput.setStatus(getInitCapString(process.getStatus()));
			scheduleOutput.setLogPath(process.getLogFilePath());
			scheduleOutput.setDeliveries(getDeliveries(process));
			outputs.add( scheduleOutput);
		}

		// Children come from a repository query, not from getChildren(), so only children with an
		// output file path are seen.
		List<Process> childs = processRepository.findByParentAndOutputFilePathIsNotNull(process);

		for (Process child : childs) {
			// Boolean.TRUE.equals treats a null softDelete as not deleted.
			if(!Boolean.TRUE.equals(child.getSoftDelete())) {  
				ScheduleOutput scheduleOutput = new ScheduleOutput();
				scheduleOutput.setProcessId(child.getId());
				scheduleOutput.setOutputFilePath(child.getOutputFilePath());
				scheduleOutput.setOutputType(child.getOutputType());
				scheduleOutput.setPhase(getInitCapString(child.getPhase()));
				scheduleOutput.setStatus(getInitCapString(child.getStatus()));
				scheduleOutput.setLogPath(child.getLogFilePath());
				scheduleOutput.setDeliveries(getDeliveries(child));
				outputs.add( scheduleOutput);
			}
		}
		return outputs;
	}

	/**
	 * Walks the loaded children and keeps only those whose name equals the DELIVERY value, whose
	 * outputType is set and which are not soft-deleted; notification children are skipped. Returns
	 * an empty list when there are no children.
	 */
	private List<OutputDelivery> getDeliveries(Process process) {
		List<OutputDelivery> deliveries = new ArrayList<OutputDelivery>(); 
		if( process.getChildren() != null && !process.getChildren().isEmpty()) {
			for (Process deliveryOrNotification : process.getChildren()) {
				if(deliveryOrNotification.getName().equals(OrbitProcessType.DELIVERY.getValue()) 
						&& deliveryOrNotification.getOutputType() != null && !Boolean.TRUE.equals(deliveryOrNotification.getSoftDelete())) {
					OutputDelivery delivery = new OutputDelivery();

					delivery.setProcessId(deliveryOrNotification.getId());
					delivery.setStatus(getInitCapString(deliveryOrNotification.getStatus()));
					delivery.setPhase(getInitCapString(deliveryOrNotification.getPhase()));
					delivery.setLogPath(deliveryOrNotification.getLogFilePath());
					delivery.setOutputFilePath(deliveryOrNotification.getOutputFilePath());

					// outputType must be the exact name of a DeliveryType constant, or valueOf
					// throws IllegalArgumentException and the whole listing fails.
					delivery.setDeliveryType(DeliveryType.valueOf(deliveryOrNotification.getOutputType()));


					// When a dataMap exists its values override the entity fields. The output path
					// set above is always replaced, by attachmentPath or else by the
					// outputFilePath key, even when that value is null.
					if( deliveryOrNotification.getDetails() != null ) {
						Map<String, Object> dataMap =  deliveryOrNotification.getDetails().getDataMap();
						if( dataMap  != null) {
							delivery.setToUsers((String)dataMap.get("toEmail"));
							delivery.setCcUsers((String)dataMap.get("ccEmail"));
							delivery.setBccUsers((String)dataMap.get("bccEmail"));
							// attachmentPath wins when non-null: with attachmentPath "a.zip" and
							// outputFilePath "a.pdf" the delivery shows "a.zip"; with neither key
							// it shows null.
							if( dataMap.containsKey("attachmentPath") 
									&& dataMap.get("attachmentPath") != null) {
								delivery.setOutputFilePath((String)dataMap.get("attachmentPath"));
							}
							else {
								delivery.setOutputFilePath((String)dataMap.get("outputFilePath"));
							}

							// The server keeps its default when deliveryName is absent or null.
							if(dataMap.containsKey("deliveryName") && dataMap.get("deliveryName") != null) {
								delivery.setServer((String)dataMap.get("deliveryName"));
							}
							// The stored value must be a Long instance; an Integer would throw
							// ClassCastException at this cast.
							delivery.setDeliveryId((Long)dataMap.get("deliveryId"));
							delivery.setFileName((String)dataMap.get("fileName"));

							// A missing zipOutput key defaults to false.
							if( dataMap.containsKey("zipOutput")) {
								delivery.setZipOuput((Boolean)dataMap.get("zipOutput"));
							}
							else {
								delivery.setZipOuput(false);
							}
							// The token map's emailSubject key supplies the subject here;
							// notifications read title instead.
							if( dataMap.containsKey("tokens") && dataMap.get("tokens") != null) {
								Map<String,String> tokens = (Map<String,String>)dataMap.get("tokens");
								delivery.setEmailBody(tokens.get("emailBody"));
								delivery.setEmailSubject(tokens.get("emailSubject"));
							}
						}
					}
					deliveries.add(delivery);
				}
			}
		}
		return deliveries;
	}

	/**
	 * Lower-cases, then upper-cases the first character: "RUNNING" becomes "Running" and
	 * "IN_PROGRESS" becomes "In_progress". Null stays null.
	 */
	private String getInitCapString(String status) {
		if( status != null) {
			return StringUtils.capitalize(status.toLowerCase());
		}
		return null;
	}

	/**
	 * Iterates the loaded children directly and keeps EMAIL_NOTIFICATION children that are not
	 * soft-deleted. Unlike deliveries, it sets no output path or delivery type.
	 */
	public List<Notification> getProcessNotifications(Long processId) {
		Process process = findProcess(processId);
		List<Notification> notifications = new ArrayList<Notification>();
		for (Process deliveryOrNotification : process.getChildren()) {
			if(deliveryOrNotification.getName().equals(OrbitProcessType.EMAIL_NOTIFICATION.getValue())
					&& !Boolean.TRUE.equals(deliveryOrNotification.getSoftDelete())) {
				Notification notification = new Notification();
				notification.setProcessId(deliveryOrNotification.getId());
				notification.setStatus(getInitCapString(deliveryOrNotification.getStatus()));
				notification.setPhase(getInitCapString(deliveryOrNotification.getPhase()));
				notification.setLogPath(deliveryOrNotification.getLogFilePath());

				if( deliveryOrNotification.getDetails() != null ) {
					Map<String, Object> dataMap =  deliveryOrNotification.getDetails().getDataMap();
					if( dataMap  != null) {
						notification.setToUsers((String)dataMap.get("toEmail"));
						notification.setCcUsers((String)dataMap.get("ccEmail"));
						notification.setBccUsers((String)dataMap.get("bccEmail"));

						if( dataMap.containsKey("tokens") && dataMap.get("tokens") != null) {
							Map<String,String> tokens = (Map<String,String>)dataMap.get("tokens");
							notification.setEmailBody(tokens.get("emailBody"));
							// Notification subject comes from the title token, and the message
							// token is read as well.
							notification.setEmailSubject(tokens.get("title"));
							notification.setMessage(tokens.get("message"));
						}

					}
				}
				notifications.add(notification);
			}
		}
		return notifications;
	}
	
	/**
	 * Groups child descriptions by output type into one map wrapped in a one-element list. For
	 * example, EMAIL children "A" and "B" and FTP child "C" give [{EMAIL: "A, B", FTP: "C"}]. No
	 * children give [{}]. HashMap key order is unspecified, and no softDelete check is made here.
	 */
	public List<Map<String, String>> getAllProcessOutputDeliveries(Long processId) {
		List<Map<String, String>> outputDeliveries = new ArrayList<Map<String, String>>();
		Process process = findProcess(processId);
		List<Process> childs = processRepository.findByParentAndOutputTypeIsNotNull(process);
		
		Map<String, List<String>> deliveries = new HashMap<String, List<String>>();
		for(Process child: childs) {
			if(deliveries.containsKey(child.getOutputType())) {
				deliveries.get(child.getOutputType()).add(child.getDescription());
			} else {
				List<String> contents = new ArrayList<String>();
				contents.add(child.getDescription());
				deliveries.put(child.getOutputType(), contents);
			}
		}
		Map<String, String> data = new HashMap<String, String>();
		Set<String> keys = deliveries.keySet();
		for(String key: keys) {
			List<String> contents = deliveries.get(key);
			// The array is sized to the list, so toArray fills it in place.
			String[] contentArray = new String[contents.size()];
			contentArray = contents.toArray(contentArray);
			data.put(key, Joiner.on(", ").join(contentArray));
		}
		outputDeliveries.add(data);
		return outputDeliveries;
	}

	/**
	 * Soft-deletes through delete, then records an audit entry with the id and description. The
	 * audit runs after the save has been issued.
	 */
	@Transactional
	public void deleteProcess(Process process) {
		LOGGER.debug("Phase=>{}, Status=>{}", process.getPhase(), process.getStatus());
		delete(process);

		AuditEventBuilder builder = new AuditEventBuilder(AuditActionType.JOB, AuditChangeType.DELETE, "Job Deleted");
		builder.setObjectId(process.getId());
		builder.setObjectInfo(process.getDescription());
		auditEventRegister.register(builder);
	}
	/**
	 * Marks the process, its direct children and its parent as soft-deleted and saves them in one
	 * saveAll. Rows are kept, and grandchildren and siblings are left alone. getChildren() must
	 * return a collection, even an empty one.
	 */
	@Transactional
	public void delete(Process process) {
		List<Process> deleteProcesses = new ArrayList<Process>();
		process.setSoftDelete(Boolean.TRUE);
		deleteProcesses.add(process);
		List<Process> childProcesses = process.getChildren();
		for (Process childProcess : childProcesses) {
			childProcess.setSoftDelete(Boolean.TRUE);
			deleteProcesses.add(childProcess);
		}
		if(process.getParent() != null) {
			process.getParent().setSoftDelete(Boolean.TRUE);
			deleteProcesses.add(process.getParent());
		}
		processRepository.saveAll(deleteProcesses);
		LOGGER.debug("Job marked for delete, successful. {}", process.getId());
	}
	
	/**
	 * Removes the row outright by id, unlike the soft-delete overload, and records no audit.
	 */
	@Transactional
	public void deleteProcess(Long processId) {
		processRepository.deleteById(processId);
	}

	/**
	 * Interrupts only when the parent's phase is exactly "RUNNING": running children first, then
	 * the parent. Otherwise no state changes, but the audit entry is still registered and the same
	 * fixed message is returned. The cancel message built in interruptFireInstance is not passed
	 * back here.
	 */
	@Transactional
	public String interruptProcess(Process process) throws SchedulerException {
		LOGGER.debug("Interrupting job, Phase=>{}, Status=>{}", process.getPhase(), process.getStatus());

		String message = "Process(" + process.getId() + ") interrupted successfully.";
		List<Process> childProcesses = process.getChildren();

		if("RUNNING".equals(process.getPhase())) {
			for (Process child : childProcesses) {
				if("RUNNING".equals(child.getPhase())) {
					interruptFireInstance(child);
				}
			}

			interruptFireInstance(process);
		}

		AuditEventBuilder builder = new AuditEventBuilder(AuditActionType.JOB, AuditChangeType.INTERRUPT, "Job Interrupted");
		builder.setObjectId(process.getId());
		builder.setObjectInfo(process.getDescription());
		auditEventRegister.register(builder);
		LOGGER.debug("Orbit job interrupted successfully.");
		return message;
	}

	/**
	 * Chooses one of two paths by job class: the concurrent-program job cancels its external
	 * request through the adapter, and any other job interrupts its scheduler fire instance using
	 * the ids stored by setInstanceDetails. Both paths then mark the process as interrupted.
	 */
	private void interruptFireInstance(Process process) throws SchedulerException {
		OrbitProcess orbitProcess = process.getDetails();
		String jobClass = orbitProcess.getJobClass();
		// An exact, case-sensitive match on the fully qualified job class name selects the
		// external-request path.
		if("com.mivirel.reporting.job.OracleConcurrentProgramJob".equals(jobClass)) {
			String message = "Process(" + process.getId() + ") cancelled successfully.";
			// REQUEST_ID must be a non-null Long, because it is unboxed in the comparison below.
			// AUTH_KEY selects the authority whose data source is used for the cancel.
			Long requestId = (Long)process.getAdditionalInfo().get("REQUEST_ID");
			String authKey = (String)process.getAdditionalInfo().get("AUTH_KEY");
			LOGGER.debug("Cancelling request. requestId=>{}", requestId);

			// A request id of zero or less skips the external cancel, but the process is still
			// marked interrupted.
			if(requestId > 0) {
				AuthorityDetail authorityDetail = authorityDetailsRepository.findByAuthKey(authKey);
				String dataSourceKey = authorityDetail.getDataSource().getObjectKey();

				LOGGER.debug("dataSourceKey=>{}", dataSourceKey);
				String retMsg = oracleErpAdapter.cancelRequest(requestId, dataSourceKey);
				// A blank return keeps the default message, which is only logged.
				if(StringUtils.isNotBlank(retMsg)) {
					message = retMsg;
				}
				LOGGER.debug("Message when cancelling oracle request=>{}", message);
			}
		} else {
			schedulerProxy.interruptFireInstance(process.getFireInstanceId(),
					process.getSchedName(), process.getInstanceName());
		}
		setToInterruptedState(process);
	}

	/**
	 * Phase COMPLETED with status INTERRUPTED means getCompleteProcessPhase counts an interrupted
	 * run as finished.
	 */
	private void setToInterruptedState(Process process) {
		process.setStatus(OrbitProcessStatusType.INTERRUPTED);
		process.setPhase(OrbitProcessPhaseType.COMPLETED);
		saveOrbitProcess(process);
	}

	@Transactional
	public Long createOrbitProcess(Long parentProcessId, OrbitProcessType processType, Date scheduledTime,
			OrbitProcess orbitprocess) {
		// Convenience overload with no trigger key and no previous process.
		return createOrbitProcess(parentProcessId, processType, scheduledTime, orbitprocess, null, null);
	}

	/**
	 * Creates a SCHEDULED/PENDING process, optionally under a parent, copies details from
	 * orbitprocess, saves it and returns the generated id.
	 */
	@Transactional
	public Long createOrbitProcess(Long parentProcessId, OrbitProcessType processType,
			Date scheduledTime, OrbitProcess orbitprocess, String triggerKey, Long prevProcessId) {
		Process parentProcess = null;
		// With no orbitprocess the description falls back to the process type's value; with an
		// orbitprocess whose job name is null the description stays unset.
		String jobName = orbitprocess != null ? orbitprocess.getJobName() : processType.getValue();

		if (parentProcessId != null) {
			parentProcess = this.findProcess(parentProcessId);
		}

		Process process = new Process(processType);
		if (parentProcessId != null) {
			process.setParent(parentProcess);
		}
		process.setStatus(OrbitProcessStatusType.SCHEDULED);
		process.setPhase(OrbitProcessPhaseType.PENDING);

		if(orbitprocess != null) {
			process.setDetails(orbitprocess);
			process.setReportId(orbitprocess.getReportId());
			// jobId prefers the meta object id, but the ConcurrentJob association below uses only
			// getJobId. With metaobjectId 42 and jobId 7, process.jobId is 42 and the linked job
			// is 7.
			if (orbitprocess.getMetaobjectId() != null){
				process.setJobId(orbitprocess.getMetaobjectId());
			}
			else {
				process.setJobId(orbitprocess.getJobId());
			}

			if(orbitprocess.getJobId() != null) {
				ConcurrentJob job = concurrentJobService.findById(orbitprocess.getJobId());

				if(job != null) {
					process.setJob(job);
				}
			}
		}

		// The scheduled time also serves as the start time until setToRunningState replaces it
		// with the actual time.
		if (scheduledTime != null) {
			process.setScheduleTime(scheduledTime);
			process.setStartTime(scheduledTime);
		}
		if (jobName != null) {
			process.setDescription(jobName);
		}

		// The trigger key groups runs for the trigger-wide updates below. prevProcessId links back
		// to the previous run, and setNextProcessId forms the forward link.
		process.setTriggerKey(triggerKey);
		process.setPreviousProcessId(prevProcessId);
		process = saveOrbitProcess(process);
		return process.getId();
	}

	/**
	 * Unlike the other create methods, a delivery starts at once as STARTED/RUNNING with the
	 * current time, and the saved entity is returned instead of its id.
	 */
	@Transactional
	public Process createDeliveryProcess(Long parentProcessId, String outputType) {
		Process parentProcess = null;
		if (parentProcessId != null) {
			parentProcess = this.findProcess(parentProcessId);
		}
		Process process = new Process(OrbitProcessType.DELIVERY);
		if (parentProcessId != null) {
			process.setParent(parentProcess);
		}

		process.setStartTime(new Date());
		process.setStatus(OrbitProcessStatusType.STARTED);
		process.setPhase(OrbitProcessPhaseType.RUNNING);
		process.setOutputType(outputType);
		process = saveOrbitProcess(process);

		return process;
	}


	@Transactional
	public Long createEmailProcess(Long parentProcessId, OrbitProcessType processType, String jobName, OrbitProcess orbitProcess) {
		Process process = new Process(processType);
		if (parentProcessId != null) {
			Process parentProcess = this.findProcess(parentProcessId);
			process.setParent(parentProcess);
		}
		process.setStatus(OrbitProcessStatusType.SCHEDULED);
		process.setPhase(OrbitProcessPhaseType.PENDING);
		// The stored output type is DeliveryType.EMAIL's value string, which getDeliveries later
		// reads back through DeliveryType.valueOf.
		process.setOutputType(DeliveryType.EMAIL.getValue());
		process.setDescription(jobName);
		process.setDetails(orbitProcess);
		process = saveOrbitProcess(process);
		return process.getId();
	}

	@Transactional
	public Long createFTPProcess(Long parentProcessId, OrbitProcessType processType, String jobName, OrbitProcess orbitProcess) {
		Process process = new Process(processType);
		if (parentProcessId != null) {
			Process parentProcess = this.findProcess(parentProcessId);
			process.setParent(parentProcess);
		}
		process.setStatus(OrbitProcessStatusType.SCHEDULED);
		process.setPhase(OrbitProcessPhaseType.PENDING);
		process.setOutputType(DeliveryType.FTP.getValue());
		process.setDescription(jobName);
		process.setDetails(orbitProcess);
		process = saveOrbitProcess(process);
		return process.getId();
	}

	/**
	 * Sets both fields with no guard, so it can overwrite a FAILURE or PARTIAL status that the
	 * setTo*State methods would keep. The start time is reset only for STARTED.
	 */
	@Transactional
	public Process changeStateAndPhase(Process process, OrbitProcessStatusType status, OrbitProcessPhaseType phase) {
		process.setStatus(status);
		process.setPhase(phase);
		if (status == OrbitProcessStatusType.STARTED) {
			process.setStartTime(new Date());
		}
		process = saveOrbitProcess(process);
		return process;
	}
	
	/**
	 * Applies the change to every process sharing the trigger key, saving each separately; an
	 * unknown key changes nothing.
	 */
	@Transactional
	public void changeStateAndPhase(String triggerKey, OrbitProcessStatusType status, OrbitProcessPhaseType phase) {
		LOGGER.info("Changing all process in trigger=>{} to status=>{} phase=>{}", triggerKey, status, phase);
		List<Process> triggerProcesses = processRepository.findByTriggerKey(triggerKey);
		for (Process process : triggerProcesses) {
			this.changeStateAndPhase(process, status, phase);
		}
	}

	/**
	 * Only processes whose phase equals PENDING's value get the given status and move to
	 * COMPLETED; running or finished runs keep their state.
	 */
	@Transactional
	public void updateStateForPendingProcess(String triggerKey, OrbitProcessStatusType status) {
		LOGGER.info("Changing all process with pending status in trigger=>{} to cancelled", triggerKey);
		List<Process> triggerProcesses = processRepository.findByTriggerKey(triggerKey);
		for (Process process : triggerProcesses) {
			if(process.getPhase().equals(OrbitProcessPhaseType.PENDING.getValue())) {
				LOGGER.info("Cancelling process =>{}, with phase => {}",
						process.getId(), process.getPhase());
				this.changeStateAndPhase(process, status, OrbitProcessPhaseType.COMPLETED);
			}
		}
	}

	@Transactional
	public Process setToRunningState(Long processId) {
		Process process = findProcess(processId);
		return setToRunningState(process);
	}

	/**
	 * Keeps a FAILURE status already set by a child but always moves the phase to RUNNING and
	 * resets the start time. SCHEDULED/PENDING becomes STARTED/RUNNING, and FAILURE/PENDING
	 * becomes FAILURE/RUNNING.
	 */
	@Transactional
	public Process setToRunningState(Process process) {

		if (!process.getStatus().equals(OrbitProcessStatusType.FAILURE.getValue())) { 
			// TO make sure that if some children complete earlier and they decide to mark as failure, then their old value should not be overwriten by parent
			process.setStatus(OrbitProcessStatusType.STARTED);
		}
		process.setPhase(OrbitProcessPhaseType.RUNNING);
		process.setStartTime(new Date());
		process = saveOrbitProcess(process);
		return process;
	}

	@Transactional
	public Long setToPendingState(Long processId) {
		Process process = findProcess(processId);
		return setToPendingState(process);
	}

	/**
	 * Resets status and phase without any guard.
	 */
	@Transactional
	public Long setToPendingState(Process process) {
		process.setStatus(OrbitProcessStatusType.SCHEDULED);
		process.setPhase(OrbitProcessPhaseType.PENDING);
		process = saveOrbitProcess(process);
		return process.getId();
	}

	/**
	 * Pausing keeps status SCHEDULED and changes only the phase to PAUSED.
	 */
	@Transactional
	public Long setToPausedState(Process process) {
		process.setStatus(OrbitProcessStatusType.SCHEDULED);
		process.setPhase(OrbitProcessPhaseType.PAUSED);
		process = saveOrbitProcess(process);
		return process.getId();
	}

	@Transactional
	public Long setToCompletedState(Long processId, String error) {
		Process process = findProcess(processId);
		return setToCompletedState(process, error);
	}

	/**
	 * PARTIAL always stays PARTIAL. Otherwise a blank error on a run that has not failed gives
	 * SUCCESS, and anything else gives FAILURE. Examples: STARTED with error "timeout" becomes
	 * FAILURE, FAILURE with a null error stays FAILURE, and PARTIAL with error "x" stays PARTIAL.
	 * The phase becomes COMPLETED and the end time is set in every case.
	 */
	@Transactional
	public Long setToCompletedState(Process process, String error) {
		LOGGER.info("Setting to completion state => {}", process.getId());
		if (!process.getStatus().equals(OrbitProcessStatusType.PARTIAL.getValue())) { 
			// TO make sure that if some children complete earlier and they decide to mark as partial, then
			// their old value should not be overwritten by parent
			if(StringUtils.isBlank(error) && !process.getStatus().equals(OrbitProcessStatusType.FAILURE.getValue())) {
				// we do need to check for the state as failure or other state before marking it as success
				process.setStatus(OrbitProcessStatusType.SUCCESS);
			} else {
				// there was an error or the process already failed, so mark it as failure
				process.setStatus(OrbitProcessStatusType.FAILURE);
			}
		}
		process.setPhase(OrbitProcessPhaseType.COMPLETED);
		process.setEndTime(new Date());
		process = saveOrbitProcess(process);
		return process.getId();
	}

	/**
	 * Sets PARTIAL unless already FAILURE and stamps the end time, but leaves the phase unchanged.
	 * A later setToCompletedState then keeps the PARTIAL status.
	 */
	@Transactional
	public void setToPartialState(Process process, String message) {
		LOGGER.info("Setting to partial state => {}", process.getId());
		if(!process.getStatus().equals(OrbitProcessStatusType.FAILURE.getValue())) {
			// TO make sure that if some children complete earlier and they decide to mark as partial, then
			// their old value should not be overwriten by the parent
			process.setStatus(OrbitProcessStatusType.PARTIAL);
		}
		process.setEndTime(new Date());
		saveOrbitProcess(process);
	}


	@Transactional
	public Long setToPausedState(Long processId) {
		Process process = findProcess(processId);
		return setToPausedState(process);
	}

	@Transactional
	public Process setJobId(Process process, Long id) {
		process.setJobId(id);
		return saveOrbitProcess(process);
	}

	@Transactional
	public String setLogFilePath(Long processId) {
		Process process = findProcess(processId);
		return setLogFilePath(process);
	}

	/**
	 * Plain concatenation with no separator added: a location "/var/orb/" and id 15 give
	 * "/var/orb/15.log".
	 */
	@Transactional
	public String setLogFilePath(Process process) {
		String logFilePath = reportingProperties.getOrbLogLocation() + String.valueOf(process.getId()) + ".log";
		process.setLogFilePath(logFilePath);
		saveOrbitProcess(process);
		return logFilePath;
	}

	/**
	 * Uses the same location as the log, with a ".out" suffix built from the id argument.
	 */
	@Transactional
	public String setOutputFilePath(Long processId) {
		Process process = this.findProcess(processId);
		String outputFilePath = reportingProperties.getOrbLogLocation() + processId.toString() + ".out";
		process.setOutputFilePath(outputFilePath);
		this.saveOrbitProcess(process);
		return outputFilePath;
	}

	/**
	 * The returned entity is the one the repository saved, which is why callers reassign their
	 * variable to it.
	 */
	@Transactional
	public Process saveOrbitProcess(Process process) {
		return processRepository.save(process);
	}

	public OrbitProcessStatusType getProcessStatus(Long processId) {
		Process process = this.findProcess(processId);
		// The stored status must be the exact name of an OrbitProcessStatusType constant, or
		// valueOf throws IllegalArgumentException.
		return OrbitProcessStatusType.valueOf(process.getStatus());
	}

	public OrbitProcessStatusType getProcessStatus(Process process) {
		return OrbitProcessStatusType.valueOf(process.getStatus());
	}

	/**
	 * Preparation may throw UnAuthorizedOrbitActionException before anything is scheduled. Any
	 * scheduling exception is wrapped in ProcessServiceException with the same message, and the
	 * audit entry is registered only after scheduling succeeds.
	 */
	@Override
	public List<Long> executeProcessJob(OrbitProcess orbitProcess) throws UnAuthorizedOrbitActionException, ProcessServiceException {
		prepareOrbitProcess(orbitProcess);
		List<Long> ids = null;
		try {
			ids = orbitSchedulerService.scheduleJob(orbitProcess);
		}catch (Exception e) {
			throw new ProcessServiceException(e.getMessage(), e);
		}
		EventContext eventContext = new ScheduleAuditTranslator(AuditActionType.JOB,"Started executing",AuditChangeType.CREATE,orbitProcess).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(eventContext);
		auditEventRegister.register(builder);
		return ids;
	}

	/**
	 * Delegates directly, with no access check or preparation.
	 */
	public List<CronExpressionDefinition> evaluateSchedule(OrbitProcess orbitProcess) throws UnAuthorizedOrbitActionException {
		LOGGER.info("evaluating process.");
		return orbitSchedulerService.evaluateSchedule(orbitProcess);
	}

	/**
	 * The access check runs first, so a rejected request leaves the OrbitProcess unchanged. User
	 * and tenant always come from the logged-in user, replacing any supplied values. The
	 * paused-job check comes last, so those fields are already set when it throws.
	 */
	public void prepareOrbitProcess(OrbitProcess orbitProcess) throws UnAuthorizedOrbitActionException {
		this.jobACLCheck(orbitProcess);

		Long userId = SecurityUtils.loggedInUser().getId();
		Long tenantId = SecurityUtils.loggedInUser().getTenant().getId();

		orbitProcess.setUserId(userId);
		orbitProcess.setTenantId(tenantId);
		// A blank offset becomes the JVM default time zone id, such as "UTC".
		if (StringUtils.isBlank(orbitProcess.getOffset())) {
			orbitProcess.setOffset(TimeZone.getDefault().getID());
		}
		ConcurrentJob job = null;
		// Without a job id the job is resolved from the job class and its id filled in; with one,
		// it is loaded by id.
		if(orbitProcess.getJobId() == null) {
			job = concurrentJobService.getJobFromJobClass(orbitProcess.getJobClass());

			if(job != null) {
				orbitProcess.setJobId(job.getId());
			}
		}
		else {
			job = concurrentJobService.findById(orbitProcess.getJobId());
		}
		if(job != null && Boolean.TRUE.equals(job.getIsPaused())) {
			throw new UnAuthorizedOrbitActionException("Job is paused.");
		}

		LOGGER.debug("jobClass=>{}", orbitProcess.getJobClass());
		LOGGER.debug("job Id=>{}", orbitProcess.getJobId());
	}

	/**
	 * The object to check is the meta object id, or else the report id; with neither, no check is
	 * made. Which permission index is required depends on the object type, and types other than
	 * 20, 13, 14 and 1 are not restricted.
	 */
	public void jobACLCheck(OrbitProcess orbitProcess) throws UnAuthorizedOrbitActionException {

		Long metaObjectId = null;

		if(orbitProcess.getMetaobjectId() != null) {
			metaObjectId = orbitProcess.getMetaobjectId();

		}else{
			metaObjectId = orbitProcess.getReportId();
		}
		if (metaObjectId != null) {
			AclSecurityDTO aclSecurityDTO = metaObjectService.getAccessPermissions(metaObjectId);

			boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
			int objType = aclSecurityDTO.getMetaObject().getObjType();

			// the required permission index depends on the meta object type
			if (objType == 20) {
				// For type 20, an ExportImportMetaObjectJob without permission index 1 passes only
				// if its job name starts with "Import". A job named "Export X" throws; "Import X"
				// goes on to the index 3 check.
				if(!accessPermissions[1] && orbitProcess.getJobClass().equalsIgnoreCase("com.mivirel.reporting.job.ExportImportMetaObjectJob")) {
					if (!orbitProcess.getJobName().startsWith("Import")) {
						throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
					}
				}
				if(!accessPermissions[3]) {
					throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
				}
			}
			else if ((objType == 13) || (objType == 14)) {
				// For types 13 and 14, the export/import job needs index 5, and every job needs
				// index 3.
				if(!accessPermissions[5] && orbitProcess.getJobClass().equalsIgnoreCase("com.mivirel.reporting.job.ExportImportMetaObjectJob")) {
					throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
				}
				if(!accessPermissions[3]) {
					throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
				}
			}
			else if (objType == 1) {
				// For type 1, index 2 is needed only by the export/import job and index 3 only by
				// RefreshDatasetJob; other job classes pass.
				if(!accessPermissions[2] && orbitProcess.getJobClass().equalsIgnoreCase("com.mivirel.reporting.job.ExportImportMetaObjectJob")) {
					throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
				}
				if(!accessPermissions[3] && orbitProcess.getJobClass().equalsIgnoreCase("com.mivirel.reporting.job.RefreshDatasetJob")) {
					throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
				}
			}
		}
	}

	@Transactional
	public void updateTriggerKey(Long processId, String triggerKey) {
		LOGGER.info("In updateTriggerKey, updating trigger key of the process {}, with trigger {}", processId, triggerKey);

		Process process = findProcess(processId);
		process.setTriggerKey(triggerKey);
		saveOrbitProcess(process);
	}

	/**
	 * Replaces the whole details object, not individual fields.
	 */
	@Transactional
	public void updateDetails(Long processId, OrbitProcess orbitProcess) {
		LOGGER.info("In updateDetails, updating Details of the process {}", processId);

		Process process = findProcess(processId);
		process.setDetails(orbitProcess);
		saveOrbitProcess(process);
	}

	@Transactional
	public void setNextProcessId(Long processId, Long nextRunProcessId) {
		Process process = findProcess(processId);
		setNextProcessId(process, nextRunProcessId);
	}


	/**
	 * A null process is ignored, so the id overload does nothing for an unknown id.
	 */
	@Transactional
	public void setNextProcessId(Process process, Long nextRunProcessId) {
		if(process != null) {
			LOGGER.info("Setting next run id in process =>{} with next run =>{}",
					process.getId(), nextRunProcessId);
			process.setNextProcessId(nextRunProcessId);
			this.saveOrbitProcess(process);
		}
	}

	/**
	 * Stores the scheduler fire-instance id, scheduler name and instance id that
	 * interruptFireInstance later passes to schedulerProxy.
	 */
	@Transactional
	public void setInstanceDetails(Long processId, String fireInstanceId, String schedName, String schedulerInstanceId) {
		LOGGER.info("updating instance details ");
		LOGGER.info("id ->{} for process->{}", fireInstanceId, processId);
		LOGGER.info("schedName ->{}", schedName);
		LOGGER.info("schedulerInstanceId->{}", schedulerInstanceId);

		Process process = findProcess(processId);
		process.setFireInstanceId(fireInstanceId);
		process.setSchedName(schedName);
		process.setInstanceName(schedulerInstanceId);
		saveOrbitProcess(process);
	}

	/**
	 * Removes every row outright, with no soft delete and no audit.
	 */
	@Transactional
	public void deleteAllProcesses() {
		processRepository.deleteAll();
	}

	/**
	 * Returns the parent's status in lower case only when the parent and every direct child have
	 * phase COMPLETED; otherwise it returns the RUNNING value. One running child gives the RUNNING
	 * value, and all children finished with parent status FAILURE gives "failure". Grandchildren
	 * are not checked, and soft-deleted children count too.
	 */
	public String getCompleteProcessPhase(Long processId) {
		Process parentProcess = findProcess(processId);

		boolean completed = true;

		List<Process> processes = new ArrayList<>();
		processes.add(parentProcess);
		processes.addAll(parentProcess.getChildren());

		for(Process process : processes) {
			if(!OrbitProcessPhaseType.COMPLETED.getValue().equals(process.getPhase())) {
				completed = false;
				break;
			}
		}

		if(completed) {
			LOGGER.info("Report export polling completed for process id : {}", processId);
			return parentProcess.getStatus().toLowerCase();
		}
		else
			return OrbitProcessPhaseType.RUNNING.getValue();
	}

	/**
	 * Returns the stored details object for the id straight from the repository query.
	 */
	public OrbitProcess getOrbitProcess(Long processId) {
		return processRepository.getOrbitProcess(processId);
	}

    /**
     * Pages through only those of the given ids that the repository query matches for this user.
     */
    public List<OrbitProcessDetail> getUserProcessesfromIds(Long userId, List<Long> processIds, Pageable pageable) {
		return processRepository.getUserProcessesfromIds(userId, processIds, pageable);
    }
}
