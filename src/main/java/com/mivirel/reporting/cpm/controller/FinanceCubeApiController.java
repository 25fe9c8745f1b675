/*
 * Serves the finance cube REST endpoints under /rest/secure/finance. These endpoints list the
 * cubes and ledgers that the caller's roles may see, return ledger setup data and segment
 * hierarchies, calculate balances singly, as a list or as a zipped bulk upload, and run balance
 * drill-downs either inline or as a scheduled background job. They also fetch GL daily rates and
 * journal attachments from the cube's source connection. Most handlers delegate to a service and
 * wrap the outcome in a map keyed by records, status and msg, turning the caught service
 * exceptions into a "failed" status instead of an HTTP error. The bulk-balance and attachment
 * handlers write a zip straight to the response and return null. getSourceType is shared by the
 * rate and attachment handlers to decide which kind of source system a cube reads from.
 */
package com.mivirel.reporting.cpm.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.cpm.dto.BalanceDto;
import com.mivirel.reporting.cpm.dto.CubeLedgerDto;
import com.mivirel.reporting.cpm.dto.FinanceCubeDto;
import com.mivirel.reporting.cpm.dto.GLDailyRateDTO;
import com.mivirel.reporting.cpm.dto.JournalAttachmentDownloadDto;
import com.mivirel.reporting.cpm.dto.JournalAttachmentDto;
import com.mivirel.reporting.cpm.dto.LedgerDto;
import com.mivirel.reporting.cpm.entity.FinanceCube;
import com.mivirel.reporting.cpm.exception.BalanceProcessException;
import com.mivirel.reporting.cpm.exception.FinanceCubeDataException;
import com.mivirel.reporting.cpm.helper.ZipUtil;
import com.mivirel.reporting.cpm.repository.FinanceCubeRepository;
import com.mivirel.reporting.cpm.service.ICubeSourceDataService;
import com.mivirel.reporting.cpm.service.IFinanceCubeDataService;
import com.mivirel.reporting.cpm.validator.impl.BalanceValidator;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSource;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceRepository;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceType;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.repositories.SqlDataSourceRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.service.ProcessServiceException;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.ScheduleInfo;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;
import com.mivirel.reporting.web.exception.NoHTMLScriptAllowedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.validation.Valid;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler is a POST mapping under the base path, and most return a plain map that Spring
 * serialises as the response body.
 */
@CrossOrigin
@RestController
@RequestMapping("/rest/secure/finance")
public class FinanceCubeApiController extends AbstractCpmController{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(FinanceCubeApiController.class);
	
	/**
	 * Does the cube-side work: role cubes and ledgers, ledger setup, balance calculation,
	 * drill-down and segment hierarchies.
	 */
	@Autowired
	private IFinanceCubeDataService financeCubeDataService;
	
	/**
	 * Cubes are loaded with getOne, which yields a lazy JPA reference, so a missing id only fails
	 * when a field is first read.
	 */
	@Autowired
	private FinanceCubeRepository financeCubeRepository;
	
	/**
	 * Adds custom balance checks into a Spring Errors object; callers join the collected errors
	 * into one BalanceProcessException message.
	 */
	@Autowired
	private BalanceValidator balanceValidator;
	
	/**
	 * Consulted only by getSourceType, together with the SQL data source repository below.
	 */
	@Autowired
	private CloudDataSourceRepository cloudDataSourceRepository;
	
	@Autowired
	private SqlDataSourceRepository sqlDataSourceRepository;
	
	/**
	 * Runs queries against a cube's source connection: GL daily rates and journal attachments.
	 */
	@Autowired
	private ICubeSourceDataService cubeSourceDataService;
	
	/**
	 * Used by scheduleJob to start the drill-down job in the background.
	 */
	@Autowired
	private ProcessService processService;
	
	/**
	 * Parses the bulk JSON array of balances and serialises the bulk result before it is zipped.
	 */
	@Autowired
	private ObjectMapper mapper;
	
	/**
	 * SUCCESS and FAILED are the values of the STATUS key; RECORDS, STATUS and MSG are the
	 * response map keys; DEFAULT fills MSG or RECORDS when there is nothing else to report.
	 */
	private static final String SUCCESS = "success";
	private static final String FAILED = "failed";
	private static final String RECORDS = "records";
	private static final String DEFAULT = "default";
	private static final String STATUS = "status";
	private static final String MSG = "msg";
	/**
	 * Key looked up in a SQL data source's attribute map; the value "NETSUITE" marks the
	 * connection as NetSuite.
	 */
	static final String ORBIT_ERP_TYPE = "orbit-erp-type";
	
	/**
	 * Collects into one set the cubes and ledgers reachable through each of the user's roles. Only
	 * roles whose additional info has APPLICATION_ID equal to the Long 101 contribute. A user with
	 * no roles gets a failed response instead of an empty list.
	 */
	@PostMapping(value = "/finance-cubes")
	public Map<String, Object> fetchFinanceCubes() {
		LOGGER.info("Begins fetching finance cubes for the login user : {}", getLoggedInUserLogin());
		Map<String, Object> result = new HashMap<>();
		Set<CubeLedgerDto> cubes = new HashSet<>();
		Set<Role> roles = this.getUserRoles();
		try {
			// The exception is caught below, so the caller receives status "failed" with this text
			// as msg.
			if (roles.isEmpty()) {
				throw new FinanceCubeDataException("User do not possess any Orbit Roles");
			}
			
			for (Role role : roles) {
				List<FinanceCubeDto> financeCubeDtoList = null;
				// Long.equals matches only a Long, so an APPLICATION_ID stored as Integer 101
				// would not select the role.
				if(role.getAdditionalInfo() != null && Long.valueOf(101).equals(role.getAdditionalInfo().get("APPLICATION_ID"))) {
					financeCubeDtoList = financeCubeDataService.getFinanceCubesByRole(role);
					// A role with no cubes contributes nothing and is skipped.
					if (CollectionUtils.isEmpty(financeCubeDtoList)) {
						continue;
					}
					
					// The shared cubes set is passed in, so a cube reached through several roles
					// is merged into one entry.
					getRoleCubes(financeCubeDtoList, role, cubes);
				}
			}
			
			LOGGER.info("Finance cubes count : {}", cubes.size());
		} catch (FinanceCubeDataException e) {
			LOGGER.error("Error while gettting finance cubes : {}", e.getMessage());
			result.put(RECORDS, null);
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());
			return result;
		}
		
		result.put(RECORDS, cubes);
		result.put(STATUS, SUCCESS);
		result.put(MSG, DEFAULT);
		return result;
	}
	
	/**
	 * For each cube of the role, intersects the cube's ledgers with the ledgers the role may use.
	 * The survivors are merged into an existing CubeLedgerDto with the same cube id, or into a new
	 * one.
	 */
	private void getRoleCubes(List<FinanceCubeDto> financeCubeDtoList, Role role, Set<CubeLedgerDto> cubes) throws FinanceCubeDataException {
		List<LedgerDto> ledgers = null;
		List<LedgerDto> roleLedgers = null;
		for (FinanceCubeDto financeCubeDto : financeCubeDtoList) {
			FinanceCube financeCube = financeCubeRepository.getOne(financeCubeDto.getId());
			ledgers = financeCubeDataService.fetchCubeLedgers(financeCube);
			
			// A cube with no ledgers at all is skipped before the role ledgers are looked up.
			if(CollectionUtils.isEmpty(ledgers))
				continue;

			roleLedgers = financeCubeDataService.fetchRoleLedgers(financeCube, role);
			// retainAll keeps the elements equal to one in roleLedgers and mutates the list the
			// service returned. For example, cube ledgers {A,B,C} and role ledgers {B,C,D} leave
			// {B,C}.
			ledgers.retainAll(roleLedgers);
			if(CollectionUtils.isNotEmpty(ledgers)) {
				CubeLedgerDto cubeLedgerDto = null;
				Set<LedgerDto> ledgersSet = null;
				// Linear search by cube id so that a later role adds to the ledgers an earlier
				// role already found. For example, role one yields {B} and role two yields {C}, so
				// the cube entry ends up holding {B,C}.
				for(CubeLedgerDto cldto : cubes) {
					if(cldto.getCubeId().equals(financeCubeDto.getId())) {
						cubeLedgerDto = cldto;
						ledgersSet = cldto.getLedgers();
					}
				}
				if(cubeLedgerDto == null) {
					cubeLedgerDto = new CubeLedgerDto();
					ledgersSet = new HashSet<>();
				}
				// Id, name and user are rewritten on each pass with the same values, whether the
				// entry is new or reused.
				cubeLedgerDto.setCubeId(financeCubeDto.getId());
				cubeLedgerDto.setCubeName(financeCubeDto.getName());
				cubeLedgerDto.setUserName(getLoggedInUserLogin());
				ledgersSet.addAll(ledgers);
				cubeLedgerDto.setLedgers(ledgersSet);
				cubes.add(cubeLedgerDto);
			}
		}
	}
	
	/**
	 * On success the service's own map is returned with status and msg added. On failure the map
	 * is still the empty one created here, so only the three envelope keys are sent.
	 */
	@PostMapping(value = "/ledger-setup-data")
	public Map<String, Object> fetchGLSetupInformation(@RequestParam (value = "cubeId", required = true) Long cubeId,
			@RequestParam (value = "ledgerId", required = true) Long ledgerId) {
		Map<String, Object> result = new HashMap<>();
		
		try {
			result = financeCubeDataService.loadLedgerSetupData(cubeId, ledgerId);
			
			result.put(STATUS, SUCCESS);
			result.put(MSG, DEFAULT);
			return result;
		} catch (FinanceCubeDataException e) {
			LOGGER.error("Error while gettting Ledger Setup data : {}", e.getMessage());
		
			result.put(RECORDS, null);
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());
			return result;
		}
	}
	
	/**
	 * Invalidates the User orbit Session
	 */
	@PostMapping(value = "/logout")
	public Map<String, Object> invalidateOrbitSession(HttpServletRequest request) {
		Map<String, Object> result = new HashMap<>();
		LOGGER.info("Invalidting session for the user");
		try {
			// Passing false returns null instead of creating a session when the request has none.
			HttpSession session = request.getSession(false);
			// The security context for the current thread is cleared even when there is no session
			// to invalidate.
			SecurityContextHolder.clearContext();
			if (session != null) {
				session.invalidate();
			}	

			result.put(RECORDS, DEFAULT);
			result.put(STATUS, SUCCESS);
			result.put(MSG, "Log out successfully");
		} catch (Exception e) {
			LOGGER.error("Error while invalidating Session : {}", e.getMessage());
			result.put(MSG, e.getMessage());
			result.put(RECORDS, null);
			result.put(STATUS, FAILED);
		}
		return result;
	}
	
	@PostMapping(value = "/balance")
    public Map<String, Object> calculateBalance(@Valid @RequestBody BalanceDto balance,
    		Errors errors,
    		@RequestParam (value = "cubeId", required = true) Long cubeId) {
    	Map<String, Object> result = new HashMap<>();
		try {
			balanceValidator.validate(balance, errors);
			if(errors.hasErrors()) {
				String validationErrors = errors.getAllErrors().stream().map(ObjectError::toString).collect(Collectors.joining(","));
				throw new BalanceProcessException(validationErrors);
			}
			Map<String, Object> serviceResult = financeCubeDataService.calculateBalance(cubeId, balance);
			
			result.put(RECORDS, serviceResult.get("balance"));
			result.put(STATUS, SUCCESS);
			result.put(MSG, DEFAULT);
			return result;
			
		} catch (BalanceProcessException e) {
			// Unlike most handlers, a failure here puts "default" in records rather than null.
			result.put(RECORDS, DEFAULT);
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());
			return result;
		}
    }
	
	
	/**
	 * Validates each balance, then picks between inline and background processing. When the cube
	 * has drill-down enabled and the request holds more balances than the cube's getNoOfBal, a job
	 * is scheduled. For example, with getNoOfBal 5, eight balances go to a job and five are
	 * computed inline.
	 */
	@PostMapping(value = "/balance-drilldown")
    public Map<String, Object> getBalanceDrillDown(@Valid @RequestBody List<BalanceDto> balances,
    		@RequestParam (value = "cubeId", required = true) Long cubeId,
    		String jobName,
    		Errors errors,
    		HttpServletRequest request) {
    	Map<String, Object> result = new HashMap<>();
		
    	LOGGER.info("Fetching balance drill downs for balances count : {}", balances != null ? balances.size() : 0);
		try {
			
			// Errors accumulate in one object, so the first balance that leaves any error stops
			// the loop. The message then lists every error collected up to that point.
			for(BalanceDto balance : balances) {
				balanceValidator.validate(balance, errors);
				if(errors.hasErrors()) {
					String validationErrors = errors.getAllErrors().stream().map(ObjectError::toString).collect(Collectors.joining(","));
					throw new BalanceProcessException(validationErrors);
				}
			}
			FinanceCube financeCube = this.financeCubeRepository.getOne(cubeId);
			if(Boolean.TRUE.equals(financeCube.getIsDrillDownEnabled()) && balances != null
					&& financeCube.getNoOfBal() < balances.size()) {
				LOGGER.info("Finance drilldown is enabled and balance formula size is greater than the specified cube formula size");
				Map<String, Object> jobParams = new HashMap<>();
				jobParams.put("cubeId", cubeId);
				jobParams.put("balances", balances);
				
				// A null or empty jobName falls back to the default job name.
				jobName = StringUtils.isEmpty(jobName) ? "FinanceBalanceDrilldownJob" : jobName;
				// The job class is named as a string and receives the cube id and the full balance
				// list as its parameters.
				result = scheduleJob(jobName, "com.mivirel.reporting.cpm.job.FinanceBalanceDrilldownJob", jobParams, request);
			}else {
			result = getBalDrillData(balances, cubeId);	
		}
			return result;
		} catch (BalanceProcessException | UnAuthorizedOrbitActionException | ProcessServiceException  e) {
			result.put(RECORDS, "");
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());
			return result;
		}
    }
	
	/**
	 * Calls the drill-down service once per balance and concatenates every non-empty "records"
	 * list. An empty total is reported as failed with an explanatory message, yet records still
	 * carries the empty list.
	 */
	private Map<String, Object> getBalDrillData(List<BalanceDto> balances, Long cubeId) throws BalanceProcessException {
		
		Map<String, Object> serviceResult = null;
		Map<String, Object> result = new HashMap<>();
		List<Object> balanceResultList = new ArrayList<>();
		for(BalanceDto balance : balances) {
			serviceResult = financeCubeDataService.processBalanceDrillDown(cubeId, balance);
			// Unchecked cast of the service's "records" entry; a null or empty list adds nothing.
			List<Object> balDrill = (List<Object>) serviceResult.get("records");
			if(CollectionUtils.isNotEmpty(balDrill)) {
				balanceResultList.addAll(balDrill);
			}
		}
		if(!balanceResultList.isEmpty()) {
			result.put(RECORDS, balanceResultList);
			result.put(STATUS, SUCCESS);
			result.put(MSG, DEFAULT);
		}else {
			result.put(RECORDS, balanceResultList);
			result.put(STATUS, FAILED);
			result.put(MSG, "Balance drill down do not exists !!!");  
		}
		
		return result;
	}
	
	/**
	 * Wraps the job in an OrbitProcess set to run immediately and hands it to the process service.
	 * Only the first returned process id is reported in the message, and an empty id list is
	 * reported as failed.
	 */
	private Map<String, Object> scheduleJob(String jobName, String jobClass, Map<String, Object> jobParams, HttpServletRequest request) throws UnAuthorizedOrbitActionException, ProcessServiceException {
		Map<String, Object> result = new HashMap<>();
		
		OrbitProcess orbitProcess = new OrbitProcess();
		orbitProcess.setJobName(jobName);
		orbitProcess.setJobClass(jobClass);
		orbitProcess.setJobParams(jobParams);
		
		// When no offset is set, it is taken from the time zone id that getTimezone reads from the
		// request.
		if (orbitProcess.getOffset() == null)
			orbitProcess.setOffset(SchedulerUtils.getTimeZoneFromTimezoneId(getTimezone(request)).getID());
		
		ScheduleInfo scheduleInfo = new ScheduleInfo();
		scheduleInfo.setRunImmediately(true);	
		orbitProcess.setScheduleInfo(scheduleInfo);
		
		List<Long> processIdList = this.processService.executeProcessJob(orbitProcess);
		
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
	 * Unlike the drill-down handler, every balance is validated before the error check, so the
	 * message covers the errors of all balances. The service's map is returned with status and msg
	 * added.
	 */
	@PostMapping(value = "/balances")
	public Map<String, Object> calculateBalanceList(@Validated @RequestBody(required = true) List<BalanceDto> balanceList,
			@RequestParam (value = "cubeId", required = true) Long cubeId, Errors errors) {
		Map<String, Object> result = new HashMap<>();
		try {
			LOGGER.info("Begins calculation balance list !!!!");
			LOGGER.info("Balance count : {}", balanceList.size());		
			balanceList.stream().forEach(balance -> {
					this.balanceValidator.validate(balance, errors); 
				});
			
			if(errors.hasErrors()) {
				String validationErrors = errors.getAllErrors().stream().map(ObjectError::toString).collect(Collectors.joining(","));
				throw new BalanceProcessException(validationErrors);
			}
			
			result = financeCubeDataService.processBalances(cubeId, balanceList);
			
			result.put(STATUS, SUCCESS);
			result.put(MSG, DEFAULT);
			return result;
		} catch (BalanceProcessException e) {
			LOGGER.error("Error while processing balances {}", e.getMessage());
			result.put(RECORDS, null);
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());
			return result;
		}
	}
	
	/**
	 * The request body is a zip whose content is a JSON array of BalanceDto. The balances are
	 * validated together, processed, and the "records" of the result are sent back as a zip with
	 * one entry, BulkRefresh_ORBIT.json. On success the body is written directly and null is
	 * returned; on failure the method returns a JSON map.
	 */
	@PostMapping(value = "/bulk-balances")
	public Map<String, Object> processBalances(@RequestParam (value = "cubeId", required = true) Long cubeId,
	HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<>();
		String processedBalance = "";
		try {
			InputStream is = request.getInputStream();
			if (is == null) {
				LOGGER.error("Null Input stream to process balance queries");
				throw new BalanceProcessException("Null Input stream to process balance queries");
			}
			
			ZipUtil zipUtil = new ZipUtil();
			zipUtil.unzipStream(is);
			
			StringBuilder jsonInput = zipUtil.getContent();
			// Blank zip content is rejected before any JSON parsing is attempted.
			if (jsonInput == null || StringUtils.isBlank(jsonInput)) {
				LOGGER.error("Invalid Json content in the zip file");
				throw new BalanceProcessException("Invalid Json content in the zip file");
			}
			
			// Arrays.asList yields a fixed-size list backed by the parsed array.
			List<BalanceDto> balanceList = Arrays.asList(mapper.readValue(jsonInput.toString(), BalanceDto[].class));
			
			LOGGER.info("Balance count : {}", balanceList.size());		
			BindException errors = new BindException(BalanceDto.class, "BalanceDto");//For Batch Processing all the balances are validated
			// Validation is collected for all balances before the error check, so one request
			// reports every invalid balance.
			balanceList.stream().forEach(balance -> {
					this.balanceValidator.validate(balance, errors); 
				});
			
			if(errors.hasErrors()) {
				String validationErrors = errors.getAllErrors().stream().map(ObjectError::toString).collect(Collectors.joining(","));
				throw new BalanceProcessException(validationErrors);
			}
			
			result = financeCubeDataService.processBalances(cubeId, balanceList);
			
			// Only the "records" entry is sent back; any other keys in the service map are
			// dropped.
			processedBalance = mapper.writeValueAsString(result.get("records"));
			
			LOGGER.info("Zipping the response");
			response.setContentType("application/zip");
			OutputStream outStream = response.getOutputStream();
			zipUtil.zipStream(outStream, 
							  new String[] {"BulkRefresh_ORBIT.json"}, 
							  new InputStream[] {IOUtils.toInputStream(processedBalance, StandardCharsets.UTF_8)});
			outStream.flush();
			// The zip is already written to the response, so nothing further is returned.
			return null;
			
		} catch (BalanceProcessException | IOException e) {
			LOGGER.error("Error while processing balances {}", e.getMessage());
		
			// If writing fails after processBalances returned, these keys are set on the service's
			// map, not a fresh one.
			result.put(RECORDS, null);
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());
		
			return result;
		}
	}
	
	/**
	 * Follows the same pattern as the ledger setup handler: the service map is returned with
	 * status added, or the empty map with failure keys.
	 */
	@PostMapping(value = "/segment-hierarchy")
	public Map<String, Object> fetchSegmentHierarchy(@RequestParam (value = "cubeId", required = true) Long cubeId,
			@RequestParam (value = "segmentValueSetId", required = true) Long segmentValueSetId,
			@RequestParam (value = "parentSegmentValue", required = true) String parentSegmentValue) {
		Map<String, Object> result = new HashMap<>();
		
		try {
			result = financeCubeDataService.fetchSegmentHierarchies(cubeId, segmentValueSetId, parentSegmentValue);
			
			result.put(STATUS, SUCCESS);
			result.put(MSG, DEFAULT);
			return result;
		} catch (FinanceCubeDataException e) {
			LOGGER.error("Error while fetching segments hierarchy : {}", e.getMessage());
		
			result.put(RECORDS, null);
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());
			return result;
		}
	}
	
	/**
	 * Binding errors on the rate DTO raise NoHTMLScriptAllowedException out of the handler rather
	 * than a failed map. On success the service map is returned as is, with no status or msg
	 * added.
	 */
	@PostMapping(value = "/gldaily-rates")
	public Map<String, Object> getGLDailyRates(@RequestParam (value = "cubeId", required = true) Long cubeId,
												@Valid @RequestBody GLDailyRateDTO glDailyrateDTO, BindingResult bindingResult) throws NoHTMLScriptAllowedException {
				if(bindingResult.hasErrors())
				{
					throw new NoHTMLScriptAllowedException();
				}
		Map<String, Object> result = new HashMap<>();
		LOGGER.info("Fetching GL Daily rates begins with cubeId : {} and rateObj :{}" , cubeId, glDailyrateDTO);
		try {
			CloudDataSourceType cloudDataSourceType = getSourceType(cubeId);

			// The cube is loaded again after getSourceType, to pass its source connection to the
			// rate query.
			FinanceCube financeCube = financeCubeRepository.getOne(cubeId);
			MetaObject sourceDataConnection = financeCube.getSourceDataConnection();
			
			result = cubeSourceDataService.fetchGLDailyRates(sourceDataConnection, glDailyrateDTO, cloudDataSourceType);
			
			return result;
		} catch (FinanceCubeDataException e) {
			LOGGER.error("Error while fetching GL Daily rates : {}", e.getMessage());
			
			result.put(RECORDS, null);
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());
			return result;
		}
	}
	
    /**
     * Returns the service's map unchanged on success. On failure records is "default", and the
     * full exception is logged with its stack trace.
     */
    @PostMapping(value = "/journal-attachment-files")
    public Map<String,Object> getJournalAttachmentFiles(@RequestBody JournalAttachmentDto journalAttachmentDto) {
    	
    	// The header id is logged before the try, so it is read before any error handling applies.
    	LOGGER.info("Begins fetching journal attachment files for journal header id : {}", journalAttachmentDto.getJournalHeaderId());
    	Map<String, Object> result = new HashMap<>();
    	
    	try {

    		CloudDataSourceType cloudSourceType = getSourceType(journalAttachmentDto.getCubeId());

			result = cubeSourceDataService.getJournalAttachmentFiles(journalAttachmentDto, cloudSourceType);
			
		} catch (FinanceCubeDataException e) {
			LOGGER.error("Error while getting journal attachment files : ", e);
			result.put(RECORDS, DEFAULT);
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());
		} 
    	
    	LOGGER.info("Ends fetching journal attachment files !!!!!!!!!!!");
    	
    	return result;
    }
    
    
    /**
     * A "failed" status from the service is returned as JSON. Otherwise the attachments are
     * streamed as a zip with one entry per row, FILE_NAME naming the entry and FILE_DATA giving
     * its bytes, and null is returned.
     */
    @PostMapping(value = "/journal-attachments")
    public Map<String,Object> getJournalAttachments(@RequestBody JournalAttachmentDownloadDto journalAttachmentDownloadDto,
    												HttpServletResponse response) {
    	
    	LOGGER.info("Begins getting journal attachments ");
    	
    	Map<String, Object> result = new HashMap<>();
    	
    	try {

    		CloudDataSourceType cloudSourceType = getSourceType(journalAttachmentDownloadDto.getCubeId());

			Map<String, Object> attachmentMap = cubeSourceDataService.getJournalAttachments(journalAttachmentDownloadDto, cloudSourceType);
			
			if(attachmentMap.get(STATUS).equals(FAILED)){
				return attachmentMap;
				
			}else {
				Date d = new Date();
				// Built from the cube id and the current time in milliseconds; cube 42 gives a
				// name such as 42_<millis>.zip.
				String zipFileName = journalAttachmentDownloadDto.getCubeId() + "_" + d.getTime() + ".zip";
				response.setContentType("application/zip");
				response.setHeader("Content-Disposition", "filename=" + zipFileName);
				response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
				response.setHeader("Pragma", "no-cache");
				response.setHeader("Expires", "0");
				ServletOutputStream outputStream = response.getOutputStream();
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> fileAttachments = (List<Map<String, Object>>) attachmentMap.get(RECORDS);
				
				// Closing the ZipOutputStream writes the archive's central directory and closes
				// the servlet stream beneath it.
				try(ZipOutputStream zos = new ZipOutputStream(outputStream);){
					// Two rows with the same FILE_NAME make putNextEntry throw a ZipException, an
					// IOException that the catch below handles.
					for(Map <String, Object> row : fileAttachments) {
						String fileName = (String) row.get("FILE_NAME");
						ZipEntry ze = new ZipEntry(fileName);
					    zos.putNextEntry(ze);
						byte[] fileContents = (byte[])row.get("FILE_DATA");
						zos.write(fileContents);
						zos.flush();
						zos.closeEntry();
					}
			    }
				
				outputStream.flush();
				return null;
			}
			
		} catch (FinanceCubeDataException | IOException e) {
			LOGGER.error("Error while getting journal attachments : ", e);
			result.put(RECORDS, DEFAULT);
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());
		} 
    	
    	return result;
    }

	/**
	 * Defaults to NONE and fails when the cube has no source connection. A connection id found
	 * among cloud data sources returns that source's type. Otherwise the id is read as a SQL data
	 * source, and NETSUITE is returned only when its orbit-erp-type attribute is exactly
	 * "NETSUITE".
	 */
	private CloudDataSourceType getSourceType(Long cubeId) throws FinanceCubeDataException {
		CloudDataSourceType cloudDataSourceType = CloudDataSourceType.NONE;

		FinanceCube financeCube = financeCubeRepository.getOne(cubeId);
		MetaObject sourceDataConnection = financeCube.getSourceDataConnection();
		
		if(sourceDataConnection == null)
		{
			throw new FinanceCubeDataException("Source connection is not specified for the cube !!!");
		}
		
		if(cloudDataSourceRepository.existsById(sourceDataConnection.getId())) {
			cloudDataSourceType = cloudDataSourceRepository.getOne(sourceDataConnection.getId()).getDataSourceType();
		}else {
			SqlDataSource sqlDataSource = sqlDataSourceRepository.getOne(sourceDataConnection.getId());
			Map<String, Object> dbAttributes = sqlDataSource.getAttrs();
			// The comparison is exact and case-sensitive, so "netsuite" leaves the type NONE.
			if(dbAttributes.get(ORBIT_ERP_TYPE) != null && "NETSUITE".equals(dbAttributes.get(ORBIT_ERP_TYPE)))
				cloudDataSourceType = CloudDataSourceType.NETSUITE;
		}
		return cloudDataSourceType;
	}

}
