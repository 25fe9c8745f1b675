/*
 * Serves the REST endpoints for finance journal and subledger drill-down, and for reading back the
 * results of drill-downs that ran as background processes. Each drill-down request is first
 * checked item by item with its validator, then resolved against the finance cube to find the
 * source connection and its cloud source type. Depending on the cube's drill-down flag and how
 * many items were sent, the work either runs inline through the drill-down service or is handed to
 * the process scheduler as an immediate job. Every endpoint answers with a map keyed by the
 * status, msg and records constants, so clients read success and failure the same way.
 */
package com.mivirel.reporting.cpm.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.cpm.dto.JournalDrillDownDto;
import com.mivirel.reporting.cpm.dto.SubLedgerDrillDownDto;
import com.mivirel.reporting.cpm.entity.FinanceCube;
import com.mivirel.reporting.cpm.exception.FinanceDrillDownException;
import com.mivirel.reporting.cpm.finance.drilldown.IFinanceDrillDownService;
import com.mivirel.reporting.cpm.repository.FinanceCubeRepository;
import com.mivirel.reporting.cpm.validator.impl.JournalDrillDataValidator;
import com.mivirel.reporting.cpm.validator.impl.SubLedgerDrillDownValidator;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSource;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceRepository;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceType;
import com.mivirel.reporting.repositories.SqlDataSourceRepository;
import com.mivirel.reporting.schedule.service.ConcurrentJobService;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.service.ProcessServiceException;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.OrbitProcessDetail;
import com.mivirel.reporting.schedule.vo.ScheduleInfo;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * All endpoints live under /rest/secure/finance and accept cross-origin calls; the shared helpers
 * for the logged-in user and timezone come from the parent controller.
 */
@CrossOrigin
@RestController
@RequestMapping("/rest/secure/finance")
public class FinanceDrillDownApiController extends AbstractCpmController {
	private final static Logger LOGGER = LoggerFactory.getLogger(FinanceDrillDownApiController.class);
	@Autowired
	private FinanceCubeRepository financeCubeRepository;
	@Autowired
	private JournalDrillDataValidator journalDrillDownValidator;
	@Autowired
	private SubLedgerDrillDownValidator subLedgerDrillDownValidator;
	@Autowired
	private IFinanceDrillDownService financeDrillDownService;
	@Autowired
	private CloudDataSourceRepository cloudDataSourceRepository;
	@Autowired
	private SqlDataSourceRepository sqlDataSourceRepository;
	@Autowired
	private ProcessService processService;
	@Autowired
	private ConcurrentJobService concurrentJobService;
	@Autowired
	private ObjectMapper objectMapper;
	/**
	 * These keys and values form the response map contract shared by every endpoint here, and
	 * "default" fills the records or msg slot when there is nothing meaningful to return.
	 */
	static final String STATUS="status";
	static final String FAILED="failed";
	static final String MSG="msg";
	static final String SUCCESS="success";
	static final String RECORDS="records";
	static final String ORBIT_ERP_TYPE="orbit-erp-type";
	static final String DEFAULT="default";

	/**
	 * Returns either the drill-down records directly or a message carrying the background process
	 * ID, depending on the cube settings; jobName is optional and only used when a job is
	 * scheduled.
	 */
	@PostMapping("/journal-drilldown")
	public Map<String, Object> getJournalDrillDown(@Validated  @RequestBody(required = true) List<JournalDrillDownDto> journalDrillDownDtoList,
			@RequestParam(value = "cubeId", required = true) Long cubeId,String jobName,Errors errors,HttpServletRequest request) {
		LOGGER.info("Fetching journal drill down for balance size : {}",  journalDrillDownDtoList!=null ? journalDrillDownDtoList.size() : 0);
		Map<String, Object> result = new HashMap<String, Object>();
		// All items share one Errors object, so the loop stops at the first item that leaves
		// errors and reports every error collected so far, joined by commas; no lookup or query
		// runs for an invalid batch.
		for (JournalDrillDownDto journalDrillDownDto : journalDrillDownDtoList) {
			this.journalDrillDownValidator.validate(journalDrillDownDto, errors);
			if (errors.hasErrors()) {
				String validationErrors = errors.getAllErrors().stream().map(ObjectError::toString)
						.collect(Collectors.joining(","));
				LOGGER.error("Validation errors : {}",validationErrors);
				result.put(STATUS, FAILED);
				result.put(MSG, validationErrors);
				return result;
			}
		}
		try {
			// Resolving the source type first makes a cube without a source connection fail here
			// with a FinanceDrillDownException, which the catch below turns into a failed
			// response.
			CloudDataSourceType cloudDataSourceType = getSourceType(cubeId);
			FinanceCube financeCube = financeCubeRepository.getOne(cubeId);
			MetaObject sourceDataConnection = financeCube.getSourceDataConnection();
			// The background path is taken only when drill-down is enabled and more items are sent
			// than the cube's balance count; for example, noOfBal 5 with 8 items schedules a job,
			// while 5 items runs inline.
			if(Boolean.TRUE.equals(financeCube.getIsDrillDownEnabled()) && journalDrillDownDtoList!=null && financeCube.getNoOfBal()<journalDrillDownDtoList.size()) {
				LOGGER.info("Finance drilldown is enabled and balance formula size is greater than the specified cube formula size");
				// The job receives the connection by ID together with the raw item list, cube ID
				// and resolved source type, so it can repeat the same query the inline path would
				// run.
				Map<String, Object> jobParams = new HashMap<String, Object>();
				jobParams.put("sourceDataConnectionId", sourceDataConnection.getId());
				jobParams.put("journalDrillDownDtoList", journalDrillDownDtoList);
				jobParams.put("cubeId", cubeId);
				jobParams.put("cloudDataSourceType", cloudDataSourceType);
				// A blank or missing jobName falls back to the job class's simple name.
				jobName = StringUtils.isEmpty(jobName)?"FinanceJournalDrilldownJob":jobName;
				result = this.scheduleJob(jobName, "com.mivirel.reporting.cpm.job.FinanceJournalDrilldownJob", jobParams, request);
			}else {
				LOGGER.info("Either finance drilldown is not enabled or formula size is less than the specified cube formula size");
				// The inline path passes the same inputs to the service and rewrites its map into
				// the standard shape below.
				result = this.financeDrillDownService.getJournalDrillDownData(sourceDataConnection,
						journalDrillDownDtoList, cubeId, cloudDataSourceType);
				// On success the service's records are kept and msg becomes "default"; on any
				// other status the records slot becomes "default" and the service's message is
				// kept.
				if (SUCCESS.equals(result.get(STATUS))) {
					result.put(RECORDS, result.get(RECORDS));
					result.put(STATUS, SUCCESS);
					result.put(MSG, DEFAULT);
				} else {
					result.put(RECORDS, DEFAULT);
					result.put(STATUS, FAILED);
					result.put(MSG, result.get(MSG));
				}
			}
		}catch(FinanceDrillDownException | UnAuthorizedOrbitActionException | ProcessServiceException e) {
			// Validation, scheduling and authorization failures all reach the client as a failed
			// status carrying the exception message rather than as an HTTP error.
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());
			result.put(RECORDS, DEFAULT);
		}

		return result;
	}

	/**
	 * Builds a process for the given job class and parameters, asks the process service to run it
	 * at once, and reports the first returned process ID, which the client later passes to
	 * drilldown-data.
	 */
	private Map<String,Object> scheduleJob(String jobName, String jobClass, Map<String, Object> jobParams, HttpServletRequest request) throws UnAuthorizedOrbitActionException,ProcessServiceException{

		Map<String,Object> result = new HashMap<>();

		OrbitProcess orbitProcess = new OrbitProcess();
		orbitProcess.setJobName(jobName);
		orbitProcess.setJobClass(jobClass);
		orbitProcess.setJobParams(jobParams);
		// When the process carries no offset, it takes the timezone ID derived from the request,
		// so the job is scheduled in the caller's timezone.
		if (orbitProcess.getOffset() == null) {
			orbitProcess.setOffset(SchedulerUtils.getTimeZoneFromTimezoneId(getTimezone(request)).getID());
		}
		ScheduleInfo scheduleInfo = new ScheduleInfo();
		scheduleInfo.setRunImmediately(true);
		orbitProcess.setScheduleInfo(scheduleInfo);

		List<Long> processIdList =  processService.executeProcessJob(orbitProcess);
		// An empty or null ID list is treated as a scheduling failure, with a generic message
		// pointing to the logs.
		if(CollectionUtils.isNotEmpty(processIdList)) {
			result.put(RECORDS, DEFAULT);
			result.put(STATUS, SUCCESS);
			result.put(MSG, "Drilldown request is being processed in the background, Process ID is "+processIdList.get(0));
		}else {
			result.put(RECORDS, DEFAULT);
			result.put(STATUS, FAILED);
			result.put(MSG, "Something went wrong, Please check logs for more details");
		}
		return result;
	}

	/**
	 * Same flow as the journal endpoint, but with the subledger validator, service call, job class
	 * and default job name "FinanceSubledgerDrilldownJob".
	 */
	@PostMapping("/subledger-drilldown")
	public Map<String, Object> getSubledgerDrillDown(@Validated  @RequestBody(required = true) List<SubLedgerDrillDownDto> subLedgerDrillDownDtoList,
			@RequestParam(value = "cubeId", required = true) Long cubeId, String jobName, Errors errors, HttpServletRequest request) {
		Map<String, Object> result = new HashMap<String, Object>();
		LOGGER.info("Fetching subledger drill down for balance size : {}",  subLedgerDrillDownDtoList!=null ? subLedgerDrillDownDtoList.size() : 0);
		for (SubLedgerDrillDownDto subLedgerDrillDownDto : subLedgerDrillDownDtoList) {
			this.subLedgerDrillDownValidator.validate(subLedgerDrillDownDto, errors);
			if (errors.hasErrors()) {
				String validationErrors = errors.getAllErrors().stream().map(ObjectError::toString)
						.collect(Collectors.joining(","));
				LOGGER.error("Validation errors : {}",validationErrors);
				result.put(STATUS, FAILED);
				result.put(MSG, validationErrors);
				return result;
			}
		}

		try {
			CloudDataSourceType cloudDataSourceType = getSourceType(cubeId);
			FinanceCube financeCube = financeCubeRepository.getOne(cubeId);
			MetaObject sourceDataConnection = financeCube.getSourceDataConnection();

			// The job is scheduled only when drill-down is enabled and the item count is above the
			// cube's balance count; otherwise the subledger query runs inline.
			if(Boolean.TRUE.equals(financeCube.getIsDrillDownEnabled()) && subLedgerDrillDownDtoList!=null && financeCube.getNoOfBal()<subLedgerDrillDownDtoList.size()) {
				LOGGER.info("Finance drilldown is enabled and balance formula size is greater than the specified cube formula size");
				Map<String, Object> jobParams = new HashMap<String, Object>();
				jobParams.put("sourceDataConnectionId", sourceDataConnection.getId());
				jobParams.put("subLedgerDrillDownDtoList", subLedgerDrillDownDtoList);
				jobParams.put("cubeId", cubeId);
				jobParams.put("cloudDataSourceType", cloudDataSourceType);
				jobName = StringUtils.isEmpty(jobName)?"FinanceSubledgerDrilldownJob":jobName;
				result = this.scheduleJob(jobName, "com.mivirel.reporting.cpm.job.FinanceSubledgerDrilldownJob", jobParams, request);
			}else {
				LOGGER.info("Either finance drilldown is not enabled or formula size is less than the specified cube formula size");
				result = this.financeDrillDownService.getSubLedgerDrillDown(sourceDataConnection,
						subLedgerDrillDownDtoList, cubeId, cloudDataSourceType);
				if (SUCCESS.equals(result.get(STATUS))) {
					result.put(RECORDS, result.get(RECORDS));
					result.put(STATUS, SUCCESS);
					result.put(MSG, DEFAULT);
				} else {
					result.put(RECORDS, DEFAULT);
					result.put(STATUS, FAILED);
					result.put(MSG, result.get(MSG));
				}

			}
		}catch(FinanceDrillDownException | UnAuthorizedOrbitActionException | ProcessServiceException e) {
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());

		}
		return result;

	}
	/**
	 * Lists the logged-in user's processes that belong to the balance, journal and subledger
	 * drill-down jobs.
	 */
	@GetMapping("/drilldown-processes")
	public Map<String, Object> getDrilldownProcesses(int limit,int page){
		Map<String, Object> result = new HashMap<String, Object>();
		Long userId = getLoggedInUserId();
		Pageable pageable=null;
		LOGGER.info("Getting finance drilldown processes for the user : {}", userId);
		// Each job is looked up by its class name to get the job ID that processes are filtered
		// on.
		ConcurrentJob job = concurrentJobService.getJobFromJobClass("com.mivirel.reporting.cpm.job.FinanceJournalDrilldownJob");
		Long journalDrilldownJobId = job.getId();
		job = concurrentJobService.getJobFromJobClass("com.mivirel.reporting.cpm.job.FinanceSubledgerDrilldownJob");
		Long subledgerDrilldownJobId = job.getId();
		job = concurrentJobService.getJobFromJobClass("com.mivirel.reporting.cpm.job.FinanceBalanceDrilldownJob");
		Long balanceDrilldownJobId = job.getId();
		// Page is 1-based for the client and converted to Spring's 0-based index, so page 2 with
		// limit 20 becomes PageRequest.of(1, 20); if either value is zero or negative, the
		// pageable stays null.
		if(limit>0 && page>0) {
			pageable=PageRequest.of(page-1, limit);
		}
		// Despite the name, this array holds the three job IDs found above, used as the filter for
		// the user's processes.
		Long[] processIds= {balanceDrilldownJobId,journalDrilldownJobId,subledgerDrilldownJobId};
		List<OrbitProcessDetail> drilldownProcesses = processService.getUserProcessesfromIds(userId, Arrays.asList(processIds), pageable);
		result.put(RECORDS, drilldownProcesses);
		result.put(STATUS, SUCCESS);
		result.put(MSG, DEFAULT);

		return result;
	}
	/**
	 * Reads the JSON output file written by a finished drill-down process and returns its rows as
	 * a list of maps.
	 */
	@GetMapping("/drilldown-data")
	public Map<String, Object> getDrilldownData(@RequestParam(value = "processId", required = true) Long processId) {
		Map<String, Object> result = new HashMap<String, Object>();
		LOGGER.info("Getting drilldown data for the process id : {}", processId);
		com.mivirel.reporting.domain.Process process = processService.findProcess(processId);
		// Access is refused only when the permission map holds FALSE for
		// ALLPROCESSESACCESS_PROCESSES and the process was created by another user; the owner can
		// always read their own output.
		if (Boolean.FALSE.equals(SecurityUtils.getUserPermissions().get("ALLPROCESSESACCESS_PROCESSES"))
				&& process.getCreatedBy().longValue() != getLoggedInUserId().longValue()) {
			result.put(RECORDS, DEFAULT);
			result.put(STATUS, FAILED);
			result.put(MSG, "UNAUTHORIZED:ALLPROCESSESACCESS_PROCESSES");
			return result;
		}
		LOGGER.info("File path : {}", process.getOutputFilePath());
		File drillDownFile = new File(process.getOutputFilePath());
		try {
			// The file must contain a JSON array of objects; a missing file or malformed content
			// becomes a failed response carrying the IOException message.
			List<Map<String, Object>> drilldownData = objectMapper.readValue(drillDownFile,new TypeReference<List<Map<String, Object>>>() {
			});
			result.put(RECORDS, drilldownData);
			result.put(STATUS, SUCCESS);
			result.put(MSG,DEFAULT);
		} catch (IOException e) {
			result.put(RECORDS, DEFAULT);
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());
		}
		return result;
	}
	/**
	 * Works out which cloud source type the cube's source connection uses, falling back to NONE
	 * when nothing more specific is found.
	 */
	private CloudDataSourceType getSourceType(Long cubeId) throws FinanceDrillDownException {
		CloudDataSourceType cloudDataSourceType = CloudDataSourceType.NONE;
		FinanceCube financeCube = financeCubeRepository.getOne(cubeId);
		MetaObject sourceDataConnection = financeCube.getSourceDataConnection();
		// A cube with no source connection cannot be drilled into at all, so this throws instead
		// of returning NONE.
		if (sourceDataConnection == null) {
			throw new FinanceDrillDownException("Source connection is not specified for the cube !!!");
		} else if (this.cloudDataSourceRepository.existsById(sourceDataConnection.getId())) {
			cloudDataSourceType = this.cloudDataSourceRepository.getOne(sourceDataConnection.getId())
					.getDataSourceType();
		} else	{
			// Any connection that is not a cloud source is loaded as a SQL data source, and only
			// its orbit-erp-type attribute equal to "NETSUITE" changes the result; any other value
			// leaves NONE.
			SqlDataSource sqlDataSource = this.sqlDataSourceRepository.getOne(sourceDataConnection.getId());
			Map<String, Object> dbAttributes = sqlDataSource.getAttrs();
			if (dbAttributes.get(ORBIT_ERP_TYPE) != null && "NETSUITE".equals(dbAttributes.get(ORBIT_ERP_TYPE))) {
				cloudDataSourceType = CloudDataSourceType.NETSUITE;
			}
		}
		return cloudDataSourceType;
	}
}
