/*
 * Exposes REST endpoints under /web/secure/schedule for submitting report-run jobs, listing and
 * inspecting processes and schedules, changing schedule state, reading upcoming fire times and
 * downloading logs and output files. Each handler passes work to an injected service:
 * ProcessService for execution and per-process data, SchedulerSearchService for filtered searches,
 * ScheduleService for schedule state and fire events, and SchedulerProxy for scheduler instances.
 * Some handlers use methods inherited from ProcessController instead. Most handlers catch checked
 * service exceptions and return them as a ResponseEntity status code, with the message or
 * exception text as the body. Searches that list a user's processes or schedules put the logged-in
 * user's id in the owner filter.
 */
package com.mivirel.reporting.schedule.web;

import com.mivirel.reporting.domain.Schedule;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.ReportParameter;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.schedule.enums.ConditionType;
import com.mivirel.reporting.schedule.enums.DeliveryType;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.service.ProcessServiceException;
import com.mivirel.reporting.schedule.service.ScheduleService;
import com.mivirel.reporting.schedule.service.SchedulerProxy;
import com.mivirel.reporting.schedule.service.SchedulerSearchService;
import com.mivirel.reporting.schedule.vo.NewScheduleDTO;
import com.mivirel.reporting.schedule.vo.Notification;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.OrbitProcessDetail;
import com.mivirel.reporting.schedule.vo.OutputDelivery;
import com.mivirel.reporting.schedule.vo.ProcessSearchDTO;
import com.mivirel.reporting.schedule.vo.QuartzSchedulerInstance;
import com.mivirel.reporting.schedule.vo.ScheduleDTO;
import com.mivirel.reporting.schedule.vo.ScheduleInfo;
import com.mivirel.reporting.schedule.vo.ScheduleOutput;
import com.mivirel.reporting.schedule.vo.ScheduleSearchDTO;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.web.controllers.ProcessController;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;
import com.mivirel.reporting.web.exception.NoHTMLScriptAllowedException;
import com.mivirel.reporting.web.exception.UnauthorisedFileDownloadException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Hold process related end points for client
 * For execution and management of processes and schedules
 *
 */

@CrossOrigin
@RestController
@RequestMapping(value="/web/secure/schedule")
public class ProcessRestController extends ProcessController {

	/**
	 * Handles job submission, process lookup, the completion phase and the per-process outputs,
	 * notifications and deliveries.
	 */
	@Autowired
	private ProcessService processService;

	/**
	 * Used only by the sample endpoint, to look up a report by its object key.
	 */
	@Autowired
	private MetaObjectRepository metaObjectRepository;

	/**
	 * Runs process and schedule searches from a search DTO and an optional Pageable; handlers pass
	 * null when they want every match rather than a page.
	 */
	@Autowired
	private SchedulerSearchService schedulerSearchService;

	/**
	 * Loads and authorizes schedules and changes their state. The state-changing calls return a
	 * status string that handlers compare with "Success". Also answers fire-event queries and
	 * migrates schedules between scheduler instances.
	 */
	@Autowired
	private ScheduleService scheduleService;

	/**
	 * Used only to report scheduler instance state.
	 */
	@Autowired
	private SchedulerProxy schedulerProxy;

	@PostMapping(value="/submit-job", 
    		consumes = "application/json")
    public ResponseEntity<Object> restExecuteJob(@Valid @RequestBody OrbitProcess process,
    		BindingResult bindingResult) throws NoHTMLScriptAllowedException {
		
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
	    }
		// Overwrites whatever the client sent for these two fields. The job always runs as a
		// non-export job with the fully qualified report-run job class.
		process.setExportJob(false);
		process.setJobClass("com.mivirel.reporting.job.ReportRunJob");

		// A report id is required. When it is null the handler returns 400 without calling the
		// service.
		if (process.getReportId() != null) {
    		try {
    			// On success the body is whatever executeProcessJob returns, sent with 201
    			// Created.
    			return ResponseEntity.status(HttpStatus.CREATED).body(processService.executeProcessJob(process));
			} catch (UnAuthorizedOrbitActionException | com.mivirel.reporting.schedule.service.ProcessServiceException e) {
				// Authorization and service failures both map to 403. The body is e.toString(), so
				// it holds the exception class name as well as its message.
				return ResponseEntity.status(HttpStatus.FORBIDDEN)
		                   .body(e.toString());
			}
		} else {
			return ResponseEntity.status(HttpStatus.BAD_REQUEST)
		                   .body("Error: report id is null");
		}
    }

	/**
	 * Returns the caller's processes, paged. Because the page index is fixed at 0, only the first
	 * page is ever returned: limit=20 gives at most 20 processes. Spring Data rejects a page size
	 * below one with IllegalArgumentException, and that exception is not caught here.
	 */
	@GetMapping("/user-jobs")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<Object> restGetUserJobs(@RequestParam(value="limit", required=true) Integer limit) {
    try {
      ProcessSearchDTO processSearchDTO = new ProcessSearchDTO();
      // The owner filter is the logged-in user's id converted to a string, which ties the search
      // to the caller.
      processSearchDTO.setOwner(SecurityUtils.loggedInUser().getId().toString());
      Pageable pageable = PageRequest.of(0, limit);
      //Get all user's Process
      List<OrbitProcessDetail> processList = schedulerSearchService.processSearch(processSearchDTO, pageable);
      return ResponseEntity.status(HttpStatus.OK).body(processList);
    } catch (ParseException e) {
      return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
    }
  }

	/**
	 * Lists the processes started by one schedule. The search DTO carries both the caller's id as
	 * owner and the schedule id. The null Pageable requests no paging.
	 */
	@GetMapping("/jobs-of-schedule")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<Object> restGetScheduleJobs(@RequestParam(value="scheduleId", required=true) Long scheduleId) {
		try {
			ProcessSearchDTO processSearchDTO = new ProcessSearchDTO();
			processSearchDTO.setOwner(SecurityUtils.loggedInUser().getId().toString());
			processSearchDTO.setScheduleId(scheduleId);
			List<OrbitProcessDetail> processList = schedulerSearchService.processSearch(processSearchDTO, null);
			return ResponseEntity.status(HttpStatus.OK).body(processList);
		} catch (ParseException e) {
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
		}
	}

	/**
	 * Counts the processes of one schedule. The schedule is loaded first, and ScheduleService
	 * checks access before the count runs. The count search sets only the schedule id and no
	 * owner, so the access control here is the checkAuthorization call.
	 */
	@GetMapping("/schedule-job-count")
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<Object> getProcessCount(Long scheduleId) {
		Schedule schedule = scheduleService.getOne(scheduleId);
		try {
			scheduleService.checkAuthorization(schedule);
			ProcessSearchDTO processSearchDTO = new ProcessSearchDTO();
			processSearchDTO.setScheduleId(scheduleId);
			return ResponseEntity.status(HttpStatus.OK).body(schedulerSearchService.getCount(processSearchDTO));
		} catch (UnAuthorizedOrbitActionException e) {
			return ResponseEntity.status(HttpStatus.FORBIDDEN).body(e.toString());
		} catch (ParseException e) {
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
		}
	}

	/**
	 * Overrides the inherited polling endpoint. It returns the phase string from the service as
	 * the plain response body.
	 */
	@Override
	@GetMapping(value="/job-completion-status")
	public String processCompletePolling(@RequestParam(value="processId", required=true) Long processId) {
		return processService.getCompleteProcessPhase(processId);
	}

	/**
	 * Same as user-jobs but for schedules: the first page of limit entries, filtered to the caller
	 * as owner.
	 */
	@GetMapping("/user-schedules")
  	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<Object> restGetUserSchedules(@RequestParam(value="limit", required=true) Integer limit) {
		try {
			ScheduleSearchDTO scheduleSearchDTO = new ScheduleSearchDTO();
			scheduleSearchDTO.setOwner(SecurityUtils.loggedInUser().getId().toString());
			Pageable pageable = PageRequest.of(0, limit);
			List<NewScheduleDTO> userSchedules = schedulerSearchService.scheduleSearch(scheduleSearchDTO, pageable);
			return ResponseEntity.status(HttpStatus.OK).body(userSchedules);
		} catch (ParseException e) {
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
		}
	}

	/**
	 * Resolves the schedule that started a process. After the inherited authorization check, an
	 * unknown process and a process with no schedule each get a 400 with its own message.
	 * Otherwise the schedule is wrapped in a NewScheduleDTO. An authorization failure here returns
	 * 401, not the 403 that submit-job uses.
	 */
	@GetMapping("/schedule-of-job")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<Object> restGetScheduleOfJob(@RequestParam(value="processId", required=true) Long processId) {
		try {
			com.mivirel.reporting.domain.Process findProcess = processService.findProcess(processId);
			checkAuthorization(findProcess);
			if (findProcess == null) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("ProcessId not found!");
			} else if (findProcess.getSchedule() == null) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Process was not created by a schedule!");
			}
			NewScheduleDTO scheduleDTO = new NewScheduleDTO(findProcess.getSchedule());
			return ResponseEntity.status(HttpStatus.OK).body(scheduleDTO);
		} catch (UnAuthorizedOrbitActionException e) {
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("UNAUTHORIZED");
		}	
	}

	/**
	 * Looks up one schedule by id and owner. The body is the list returned by the search rather
	 * than a single object.
	 */
	@GetMapping("/schedule-status")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<Object> getScheduleStatus(@RequestParam(value="scheduleId", required=true) Long scheduleId) {
		try {
			ScheduleSearchDTO scheduleSearchDTO = new ScheduleSearchDTO();
			scheduleSearchDTO.setOwner(SecurityUtils.loggedInUser().getId().toString());
			scheduleSearchDTO.setId(scheduleId);
			List<NewScheduleDTO> userSchedules = schedulerSearchService.scheduleSearch(scheduleSearchDTO, null);
			return ResponseEntity.status(HttpStatus.OK).body(userSchedules);
		} catch (ParseException e) {
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
		}
	}

	/**
	 * Pauses a schedule. Any status string other than exactly "Success" is returned as the body of
	 * a 500. On success the schedule is loaded again, so the returned DTO shows its state after
	 * the pause.
	 */
	@PutMapping("/pause-schedule")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<Object> pauseSchedule(@RequestParam(value="scheduleId", required=true) Long scheduleId) {
		try {
			String status = scheduleService.pauseSchedule(scheduleId);
			if (!"Success".equals(status)) {
				return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(status);
			}
			return ResponseEntity.status(HttpStatus.OK).body(new NewScheduleDTO(scheduleService.getOne(scheduleId)));
		} catch (UnAuthorizedOrbitActionException e) {
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("UNAUTHORIZED");
		}
	}

	/**
	 * Same pattern as pause: a status other than "Success" becomes a 500, and on success the
	 * schedule is reloaded into a NewScheduleDTO.
	 */
	@PutMapping("/resume-schedule")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<Object> resumeSchedule(@RequestParam(value="scheduleId", required=true) Long scheduleId) {
		try {
			String status = scheduleService.resumeSchedule(scheduleId);
			if (!"Success".equals(status)) {
				return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(status);
			}
			return ResponseEntity.status(HttpStatus.OK).body(new NewScheduleDTO(scheduleService.getOne(scheduleId)));
		} catch (UnAuthorizedOrbitActionException e) {
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("UNAUTHORIZED");
		}
	}

	/**
	 * Deletes a schedule. The service's status string is the body in both outcomes: 200 for
	 * "Success", 500 otherwise. There is no reload afterwards.
	 */
	@DeleteMapping("/delete-schedule")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<String> deleteSchedule(@RequestParam(value="scheduleId", required=true) Long scheduleId) {
		try {
			String status = scheduleService.deleteSchedule(scheduleId);
			if ("Success".equals(status)) {
				return ResponseEntity.status(HttpStatus.OK).body(status);
			}
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(status);
		} catch (UnAuthorizedOrbitActionException e) {
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("UNAUTHORIZED");
		}
	}

	/**
	 * Deletes a process through the inherited deleteJob. The authorization catch has to come
	 * before the catch for Exception, because Java rejects a catch clause that an earlier, broader
	 * one already covers. Any other failure becomes a 500 with its message.
	 */
	@DeleteMapping("/delete-job")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<String> deleteProcess(@RequestParam(value="processId", required=true) Long processId) {
		try {
			deleteJob(processId);
			return ResponseEntity.status(HttpStatus.OK).body("success");
		} catch (UnAuthorizedOrbitActionException e) {
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("UNAUTHORIZED");
		} catch (Exception e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
    }
	}

	/**
	 * Interrupts a running process through the inherited interruptJob. A Quartz SchedulerException
	 * maps to 500 and an authorization failure to 401.
	 */
	@PutMapping("/interrupt-job")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<String> interruptProcess(@RequestParam(value="processId", required=true) Long processId) {
		try {
			interruptJob(processId);
			return ResponseEntity.status(HttpStatus.OK).body("success");
		} catch (SchedulerException e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
		} catch (UnAuthorizedOrbitActionException e) {
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("UNAUTHORIZED");
		}
	}

	/**
	 * Unschedules without deleting. It reports the status string like delete-schedule: 200 on
	 * "Success", 500 with that string otherwise.
	 */
	@PutMapping("/unschedule-job")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<String> unSchedule(@RequestParam(value="scheduleId", required=true) Long scheduleId) {
		try {
			String status = scheduleService.unSchedule(scheduleId);
			if ("Success".equals(status)) {
				return ResponseEntity.status(HttpStatus.OK).body(status);
			}
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(status);
		} catch (UnAuthorizedOrbitActionException e) {
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("UNAUTHORIZED");
		}
	}

	/**
	 * Returns the process search filtered by the caller as owner and by the given process id, as a
	 * list.
	 */
	@GetMapping("/job-status")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<Object> getJobStatus(@RequestParam(value="processId", required=true) Long processId) {
		try {
			ProcessSearchDTO processSearchDTO = new ProcessSearchDTO();
			processSearchDTO.setOwner(SecurityUtils.loggedInUser().getId().toString());
			processSearchDTO.setProcessId(processId);
			List<OrbitProcessDetail> processList = schedulerSearchService.processSearch(processSearchDTO, null);
			return ResponseEntity.status(HttpStatus.OK).body(processList);
		} catch (ParseException e) {
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
		}
	}

	/**
	 * Returns the inherited getScheduleDTO result for the process, or 401 when that method raises
	 * an authorization failure.
	 */
	@GetMapping("/job-schedule-info")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<Object> restGetJobDetails(@RequestParam(value="processId", required=true) Long processId) {
		try {
			ScheduleDTO scheduleDTO = getScheduleDTO(processId);
			return ResponseEntity.status(HttpStatus.OK).body(scheduleDTO);
		} catch (UnAuthorizedOrbitActionException e) {
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("UNAUTHORIZED");
		}
	}

	/**
	 * The process is fetched and checked by the inherited checkAuthorization before its outputs
	 * are queried by id.
	 */
	@GetMapping("/job-outputs")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<Object> restGetProcessOutputs(@RequestParam(value="processId", required=true) Long processId) {
		try {
			com.mivirel.reporting.domain.Process process = processService.findProcess(processId);
			checkAuthorization(process);
			return ResponseEntity.status(HttpStatus.OK).body(processService.getAllProcesseOutputs(processId));
		} catch (UnAuthorizedOrbitActionException e) {
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("UNAUTHORIZED");
		}
	}

	/**
	 * Same check-then-query pattern as job-outputs, here returning the process's notifications.
	 */
	@GetMapping("/job-notifications")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<Object> restGetProcessNonOutputs(@RequestParam(value="processId", required=true) Long processId) {
		try {
			com.mivirel.reporting.domain.Process process = processService.findProcess(processId);
			checkAuthorization(process);
			return ResponseEntity.status(HttpStatus.OK).body(processService.getProcessNotifications(processId));
		} catch (UnAuthorizedOrbitActionException e) {
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("UNAUTHORIZED");
		}
	}

	/**
	 * Same check-then-query pattern, here returning the output deliveries of the process.
	 */
	@GetMapping("/job-deliveries")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<Object> restGetProcessDeliveries(@RequestParam(value="processId", required=true) Long processId) {
		try {
			com.mivirel.reporting.domain.Process process = processService.findProcess(processId);
			checkAuthorization(process);
			return ResponseEntity.status(HttpStatus.OK).body(processService.getAllProcessOutputDeliveries(processId));
		} catch (UnAuthorizedOrbitActionException e) {
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("UNAUTHORIZED");
		}
	}

	/**
	 * Writes the process log straight to the servlet response through the inherited method, so
	 * there is no ResponseEntity. IO and download-authorization exceptions propagate to the
	 * caller.
	 */
	@GetMapping(value="/job-logs")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public void restLogDownload(@RequestParam(value="processId", required=true) Long processId,
            HttpServletResponse response) throws IOException, UnauthorisedFileDownloadException {
		monitoringViewLogDownload(processId, response);
	}

	/**
	 * Writes the process's report output file to the response through the inherited method,
	 * passing null as its second argument.
	 */
	@GetMapping(value="/job-output-file")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public void restoutputDownload(@RequestParam(value="processId", required=true) Long processId,
            HttpServletResponse response, HttpServletRequest request) throws IOException, UnauthorisedFileDownloadException {
		monitoringReportFileDownload(processId, null, response, request);
	}

	/**
	 * Builds an example OrbitProcess for a report, in the shape that submit-job accepts. It only
	 * assembles and returns the object: nothing is submitted. An unknown key, or an object that is
	 * not a report, gets a 400.
	 */
	@GetMapping(value="/sample-schedule-info")
  	public ResponseEntity<Object> getSampleScheduleInfo(@RequestParam(value="reportKey", required=true) String reportKey) {
		MetaObject report = metaObjectRepository.findByObjectKey(reportKey);
		// The cast to Report further down relies on this type-code check having passed.
		if (report != null && report.getObjType() == MetaObjectType.REPORT.getCode()) {
			OrbitProcess process = new OrbitProcess();
			process.setJobClass("com.mivirel.reporting.job.ReportRunJob");
			process.setReportId(report.getId());
			process.setJobName("sample rest submit for " + report.getDefaultLocaleName());
			// The offset is the JVM's default time zone id, so the sample reflects the server's
			// zone and not the caller's.
			process.setOffset(TimeZone.getDefault().getID());

			// set params
			Map<String, Object> jobParams = new HashMap<>();
			// Builds one map per report parameter, in the order getParameters returns them, and
			// stores the list under "reportParams".
			List<Map<String, Object>> params = new ArrayList<>();
			List<ReportParameter> parameters = ((Report) report).getParameters();
			for (ReportParameter reportParameter : parameters) {
				params.add(getParameter(reportParameter));
			}
			jobParams.put("reportParams", params);
			process.setJobParams(jobParams);

			// scheduling info
			ScheduleInfo scheduleInfo = new ScheduleInfo();
			// The sample runs immediately and does not request a completion notification.
			scheduleInfo.setRunImmediately(true);
			scheduleInfo.setSendRequestCompleteNotification(false);
			process.setScheduleInfo(scheduleInfo);

			// Create CSV Output
			List<ScheduleOutput> outputs = new ArrayList<>();
			ScheduleOutput csvOutput = new ScheduleOutput();
			csvOutput.setOutputType("CSV");
			// Both sample outputs use the same template id and comma delimiter. Only the output
			// type differs.
			csvOutput.setTemplateId(-1L);
			csvOutput.setDelimiter(",");

			// Create CSV Output Delivery
			List<OutputDelivery> csvDeliveries = new ArrayList<>();
			OutputDelivery sampleDelivery = new OutputDelivery();
			sampleDelivery.setDeliveryType(DeliveryType.EMAIL);
			sampleDelivery.setEmailBody("Sample Body");
			sampleDelivery.setEmailSubject("Sample Subject");
			sampleDelivery.setFileName("testfilename.csv");
			// A single semicolon-separated recipient string is reused for the to, cc and bcc
			// fields of both the delivery and the notification.
			String toUsers = "test1@sample.example;test2@sample.example";
			sampleDelivery.setToUsers(toUsers);
			sampleDelivery.setCcUsers(toUsers);
			sampleDelivery.setBccUsers(toUsers);
			// The CSV delivery sends the file by email under the fixed file name, with zipping
			// turned on.
			sampleDelivery.setZipOuput(true);
			csvDeliveries.add(sampleDelivery);
			csvOutput.setDeliveries(csvDeliveries);
			outputs.add(csvOutput);

			// Create PDF Output
			ScheduleOutput pdfOutput = new ScheduleOutput();
			pdfOutput.setOutputType("PDF");
			pdfOutput.setTemplateId(-1L);
			pdfOutput.setDelimiter(",");

			// Create PDF Output Delivery
			List<OutputDelivery> pdfDeliveries = new ArrayList<>();
			// The PDF output gets an empty delivery list, so the only delivery in the sample
			// belongs to the CSV output.
			pdfOutput.setDeliveries(pdfDeliveries);
			outputs.add(pdfOutput);
			process.setOutputs(outputs);

			// Create Notification list
			List<Notification> notifications = new ArrayList<>();

			// Adds one notification, triggered on the SUCCESS condition, with placeholder subject,
			// body and message.
			Notification notification = new Notification();
			notification.setConditionType(ConditionType.SUCCESS);
			notification.setEmailBody("Sample Body");
			notification.setEmailSubject("Sample Subject");
			notification.setMessage("Sample message");
			notification.setToUsers(toUsers);
			notification.setCcUsers(toUsers);
			notification.setBccUsers(toUsers);
			notifications.add(notification);
			process.setNotifications(notifications);
			return ResponseEntity.status(HttpStatus.OK).body(process);
		}
		return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                   .body("Error: reportKey is invalid");
	}

	/**
	 * Turns a report parameter into the map format used in the sample. Every map has name, label
	 * and type. DATETIME parameters also get datesDifference 0 and isDateIncr false. The component
	 * type then chooses between scalar keys (empty strings) and list keys (empty lists).
	 */
	private Map<String, Object> getParameter(ReportParameter reportParameter) {
		Map<String, Object> reportParam = new HashMap<>();
		reportParam.put("name", reportParameter.getParamName());
		reportParam.put("label", reportParameter.getDefaultLocaleName());
		reportParam.put("type", reportParameter.getParamType());

		if (reportParameter.getParamType().equals(DataType.DATETIME)) {
			reportParam.put("datesDifference", 0);
			reportParam.put("isDateIncr", false);
		}

			// This is a substring test: any component type that contains "simple" takes the scalar
			// branch, and all others take the list branch.
			if (reportParameter.getComponentType().contains("simple")) {
				// A missing default value gives a null defaultValue entry instead of failing. When
				// a default object is present, only its inner value is exposed.
				reportParam.put("defaultValue", reportParameter.getDefaultValue() != null ?
										reportParameter.getDefaultValue().getValue() : null);
				reportParam.put("displayValue", "");
				reportParam.put("value", "");
			} else {
				reportParam.put("defaultValues", reportParameter.getDefaultValuesList());
				reportParam.put("values", new ArrayList<>());
				reportParam.put("values1", new ArrayList<>());
				reportParam.put("displayValues", new ArrayList<>());
		}
		return reportParam;
	}

	/**
	 * Returns the next noOfEvents fire times of one schedule. Quartz errors map to 500 and
	 * authorization failures to 401.
	 */
	@GetMapping("/schedule-next-events")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<Object> getScheduleNextFireEvents(@RequestParam(value="scheduleId", required=true) Long scheduleId,
			@RequestParam(value="noOfEvents", required=true) int noOfEvents) {
		try {
			return ResponseEntity.status(HttpStatus.OK).body(scheduleService.getFireEvents(scheduleId, noOfEvents));
		} catch (SchedulerException e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
		} catch (UnAuthorizedOrbitActionException e) {
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("UNAUTHORIZED");
		}
	}

	/**
	 * Returns the caller's upcoming fire events between two dates given as
	 * day/month/four-digit-year strings.
	 */
	@GetMapping("/user-next-events")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<Object> getNextFireEvents(@RequestParam(value="noOfEvents", required=true) int noOfEvents,
			@RequestParam(value="startDate", required=true) String startDate,
			@RequestParam(value="endDate", required=true) String endDate) {
		try {
			// A new formatter is created per request because SimpleDateFormat is not thread-safe.
			// It is lenient by default, so an out-of-range day rolls into the next month instead
			// of raising ParseException.
			SimpleDateFormat sf = new SimpleDateFormat("dd/MM/yyyy");
			return ResponseEntity.status(HttpStatus.OK).body(scheduleService.getUpComingUserEvents(noOfEvents, sf.parse(startDate), sf.parse(endDate)));
		} catch (ParseException e) {
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
		} catch (SchedulerException e) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
		}
	}

	@GetMapping("/user-next-schedules")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
	public ResponseEntity<Object> getNextFireSchedules(@RequestParam(value="noOfEvents", required=true) int noOfEvents,
			@RequestParam(value="startDate", required=true) String startDate,
			@RequestParam(value="endDate", required=true) String endDate) {
		// Parses dates the same way as user-next-events. Unlike that endpoint, both parse and
		// scheduler errors map to 400 here.
		try {
			SimpleDateFormat sf = new SimpleDateFormat("dd/MM/yyyy");
			return ResponseEntity.status(HttpStatus.OK).body(scheduleService.getUpComingUserSchedules(noOfEvents, sf.parse(startDate), sf.parse(endDate)));
		} catch (ParseException | SchedulerException e) {
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getMessage());
		}
	}
	
	/**
	 * Moves every schedule from one named scheduler instance to another. It needs both authorities
	 * and answers 201 with the list of ids the service returns.
	 */
	@PostMapping("/migrate-all-schedules")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).MAINTENANCE_SCHEDULER) AND hasAuthority(T(OrbitMenuPermissionConstants).ALLOW_STOP_CLEAR)")
	public ResponseEntity<List<Long>> migrateAllSchedules(@RequestParam(value="oldInstanceName", required=true) 
		String oldInstanceName,
		@RequestParam(value="newInstanceName", required=true) 
		String newInstanceName) {
          
        return ResponseEntity.status(HttpStatus.CREATED).body(scheduleService.migrateAllSchedules(oldInstanceName, 
        	newInstanceName)); 
    }

	/**
	 * Returns the scheduler instance list from the proxy directly as the response body.
	 */
	@GetMapping("/scheduler-state")
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).MAINTENANCE_SCHEDULER)")
	public List<QuartzSchedulerInstance> getSchedulerState() {
		return schedulerProxy.getSchedulerState();
	}

}
