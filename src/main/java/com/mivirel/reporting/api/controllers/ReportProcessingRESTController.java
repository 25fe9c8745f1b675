/*
 * Serves report endpoints under /rest/secure/api/report: run, submit and process status. Each
 * delegates to ReportProcessingRESTService and wraps the result in ReportResponseDto with status
 * "success" or "failed". Run and submit validate the body with @Valid. Any binding error is turned
 * into NoHTMLScriptAllowedException. A missing report ID returns a failed DTO with a message
 * instead of throwing.
 */
package com.mivirel.reporting.api.controllers;

import com.mivirel.reporting.dto.ReportRequestDto;
import com.mivirel.reporting.dto.ReportResponseDto;
import com.mivirel.reporting.services.wrap.ReportProcessingRESTService;
import com.mivirel.reporting.web.exception.NoHTMLScriptAllowedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping("/rest/secure/api/report")
public class ReportProcessingRESTController {

	private static final String FAILED = "failed";

	private static final String SUCCESS = "success";

	@Autowired
	private ReportProcessingRESTService reportProcessingRESTService;

	@PostMapping(value = "/run")
	public ReportResponseDto runReport(@Valid @RequestBody ReportRequestDto reportDto, BindingResult bindingResult,
			HttpServletRequest httpRequest, HttpSession httpSession) throws NoHTMLScriptAllowedException {

		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}

		ReportResponseDto reportResponseDto = new ReportResponseDto();
		Long reportId = reportDto.getReportId();
		// A null ID returns normally, so the HTTP status stays 200; callers must read the status
		// field to see the failure.
		if (reportId == null) {
			reportResponseDto.setStatus(FAILED);
			reportResponseDto.setErrorMsg("Report ID is empty");
			return reportResponseDto;
		}
		// Run passes the HTTP session to the service and places the returned result in data.
		// Submit gives the service only the request DTO.
		reportResponseDto.setData(reportProcessingRESTService.getReportResultinJSON(reportDto, httpSession));
		reportResponseDto.setStatus(SUCCESS);
		return reportResponseDto;

	}

	@GetMapping(value = "/process/{processId}/status")
	public ReportResponseDto getProcessDetails(@PathVariable("processId") final Long processId,
			HttpServletRequest httpRequest) {

		ReportResponseDto reportResponseDto = new ReportResponseDto();

		// A non-numeric path segment fails conversion to Long before this method is entered, so
		// this check only covers a value that converts to null.
		if (processId == null) {
			reportResponseDto.setStatus(FAILED);
			reportResponseDto.setErrorMsg("Process ID is empty");
			return reportResponseDto;
		}
		reportResponseDto.setData(reportProcessingRESTService.getProcessDetails(processId));
		reportResponseDto.setStatus(SUCCESS);
		return reportResponseDto;

	}

	@PostMapping(value = "/submit")
	public ReportResponseDto submitReport(@Valid @RequestBody ReportRequestDto reportDto, BindingResult bindingResult,
			HttpServletRequest httpRequest) throws NoHTMLScriptAllowedException {

		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}

		ReportResponseDto reportResponseDto = new ReportResponseDto();

		if (reportDto.getReportId() == null) {
			reportResponseDto.setStatus(FAILED);
			reportResponseDto.setErrorMsg("Report ID is empty");
			return reportResponseDto;
		}
		// The value submitReport returns is passed to the caller as data under status "success".
		reportResponseDto.setData(reportProcessingRESTService.submitReport(reportDto));
		reportResponseDto.setStatus(SUCCESS);
		return reportResponseDto;

	}

}
