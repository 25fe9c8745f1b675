/*
 * Serves report output to REST clients holding a report access token. The operational endpoint
 * validates the token, rejects private non-temporary tokens and non-operational reports, opens a
 * session for the token's user, runs the report query, writes the results as JSON under the
 * publish location and returns them. The analysis endpoint gets a parent process id for the
 * request, then polls its sub-processes until one has completed with an output file of the
 * requested type, and returns that file's path. On token or process failure it returns the path of
 * an error file in the log location instead.
 */
package com.mivirel.reporting.web.controllers;

import com.google.gson.Gson;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.dto.QueryResult;
import com.mivirel.reporting.dto.RunReportRequestVO;
import com.mivirel.reporting.dto.RunReportResponseVO;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.services.OrbitRestServerService;
import com.mivirel.reporting.services.RunReportRestService;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.controllers.launchers.OrbitLaunchSecurityService;
import com.mivirel.reporting.web.exception.NoHTMLScriptAllowedException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RunReportRestController {

	private static final Logger logger = LoggerFactory.getLogger(RunReportRestController.class);

	@Autowired
	private UserService userManagementService;

	@Autowired
	private RunReportRestService runReportRestService;
	
	@Autowired
	private MetaObjectRepository metaObjectRepository;
	
	@Autowired
	private OrbitRestServerService orbitRestServerService;
	
	@Autowired
	private OrbitLaunchSecurityService orbitLaunchSecurityService;
	
	@Autowired
	private ReportingProperties  reportingProperties;

	/**
	 * Failures return a RunReportResponseVO holding only an error message, while success returns
	 * just the list of query results, so clients must tell the two shapes apart.
	 */
	@PostMapping(value = "/api/getOperationalReportOutput")
	public Object getOperationalReportData(@Valid @RequestBody RunReportRequestVO runReportRequestVO,
			HttpServletRequest request, HttpServletResponse response, BindingResult brResult) throws NoHTMLScriptAllowedException {
		// Any validation error on the request body is rejected with NoHTMLScriptAllowedException
		// rather than an error message.
		if(brResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		RunReportResponseVO runReportResponseVO = new RunReportResponseVO();
		
		AccessToken accessToken = userManagementService.findToken(runReportRequestVO.getToken());
		
		if(accessToken == null || accessToken.isExpired()) {
				logger.error("Invalid Token ID : {}", runReportRequestVO.getToken());
				runReportResponseVO.setErrorMsg("Invalid token, please try with valid ORBIT report token");
				return runReportResponseVO;
		}
		
		// A security token that is not temporary cannot run through this endpoint; temporary
		// security tokens and non-security tokens go on.
		if(accessToken.isSecurity() && !accessToken.isTemporary()) {
			runReportResponseVO.setErrorMsg("It is a private report token, send security token with this URL, Please check the documentation");
			return runReportResponseVO;
		}
		
		Long reportId = accessToken.getReportId();
		
		// The token carries the report id; the meta object loaded by it is cast to Report, and
		// only widget type "oper" in any case is accepted.
		Report orbitReport = (Report) metaObjectRepository.getOne(reportId);
		
		if(!orbitReport.getWidgetType().equalsIgnoreCase("oper")) {
			runReportResponseVO.setErrorMsg("It is not the operational report, Please check the doumentaion");
			return runReportResponseVO;
		}
		
		// The session for the token's owner is set up before the report definition is run.
		orbitLaunchSecurityService.initializeOrbitSession(accessToken.getUser(), request);
		try {	
			List<QueryResult> queryResults = runReportRestService.getReportDefinition(reportId);
			runReportResponseVO.setReportOutputData(queryResults);		
		}catch (Exception ex) {
				// Any failure while running the report returns a generic message; the details go
				// only to the log.
				logger.error("Error during parameter population : {}",ex);
				logger.error(ex.toString());
				runReportResponseVO.setErrorMsg("Error while running the report, please try again");
				return runReportResponseVO;	
		}
		
		Gson gson = new Gson();
		// Writes the results to the publish location joined directly with the id, e.g. report 42
		// gives the location followed by 42.json, so the configured location needs its trailing
		// separator. A write failure is only printed and the results are still returned.
		try (FileWriter writer = new FileWriter(reportingProperties.getPubLocation()+ reportId.toString() + ".json");){
		  gson.toJson(runReportResponseVO.getReportOutputData(), writer);
		}catch(IOException e) {
			e.printStackTrace();
		}		
		return runReportResponseVO.getReportOutputData();
	}
	
	/**
	 * Returns a file path as its body, not file content: either the completed output file or the
	 * error file.
	 */
	@PostMapping(value = "/rest/secure/analysis-report", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
	public String getAnalysisReportOutput(@Valid @RequestBody RunReportRequestVO runReportRequestVO,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
        // One fixed error file is overwritten on each failure, so its text reflects only the most
        // recent error.
        File errorFile = new File(reportingProperties.getOrbLogLocation() + "error.txt");
        String reqOutputFilePath = null;
        Long reqOutputFileProcId = null;
        boolean isFileCompleted = false;

		AccessToken accessToken = userManagementService.findToken(runReportRequestVO.getToken());	
		// An unknown or expired token writes the reason and the token to the error file; if that
		// write fails the exception propagates instead of a path being returned.
		if (accessToken == null || accessToken.isExpired()) {
			try (FileWriter fw = new FileWriter(errorFile);
	             BufferedWriter bw = new BufferedWriter(fw)) {
				
				bw.write("Token is expired, please try with active token"+runReportRequestVO.getToken()+"\n");
			}catch (Exception e) {
				logger.error("Unable to write error file : {}", errorFile.getAbsolutePath(), e);
				throw e;
			}
			logger.error("Token is expired : {}, please try with active token",runReportRequestVO.getToken());
			return errorFile.getAbsolutePath();
		}
		
		Long parentProcessId = null;		
		// A failure getting the parent process returns the error file path without writing to it,
		// so the file may hold an earlier message or not exist at all.
		try {
		     parentProcessId = orbitRestServerService.getProcessId(runReportRequestVO);
		} catch (Exception ex) {
		   return errorFile.getAbsolutePath();
		}

		String fileExtention = null;

		// Polls the sub processes until an output file of the requested type is completed or all of them have ended
		while (!isFileCompleted) {
			// The sub-process list is read again on each pass, so phases and output paths reflect
			// the latest state.
			List<com.mivirel.reporting.domain.Process> allSubProcess = orbitRestServerService
					.getAllSubProcesses(parentProcessId);

			for (com.mivirel.reporting.domain.Process process : allSubProcess) {
				logger.debug("sub process Id : {}", process.getId());
				logger.debug("sub process Output File Path : {}", process.getOutputFilePath());
				logger.debug("sub process Phase: {}", process.getPhase());

				if (process.getOutputFilePath() != null) {
					// fileExtention keeps the last non-null extension seen; it is upper-cased here
					// and compared case-insensitively below.
					fileExtention = FilenameUtils.getExtension(process.getOutputFilePath()).trim().toUpperCase();
				}
				
				// TABULAR requests are matched against json output files; the request object
				// itself is changed, so later passes and the error message see "json".
				if(runReportRequestVO.getOutputType().equals("TABULAR")) {
					runReportRequestVO.setOutputType("json");
				}
				
				// A process matches when it is COMPLETED with an output path whose extension
				// equals the requested type, e.g. report.pdf for "pdf"; an XLSM file also
				// satisfies an XLSX request. The first match ends both loops.
				if (process.getPhase().equals("COMPLETED") && process.getOutputFilePath() != null && fileExtention != null
						&& (fileExtention.equalsIgnoreCase(runReportRequestVO.getOutputType().trim())
								|| (fileExtention.equalsIgnoreCase("XLSM")
										&& runReportRequestVO.getOutputType().equalsIgnoreCase("XLSX")))) {
					
					reqOutputFilePath = process.getOutputFilePath();
					reqOutputFileProcId = process.getId();
					logger.debug("Output file path : {}",reqOutputFilePath);
					logger.debug("Output file path process Id : {}",reqOutputFileProcId);
					logger.debug("Output file is comletely created ");
					isFileCompleted = true;
					break;
				}
			}

			// Every process has ended without an output file of the requested type, so none will come
			if (!isFileCompleted && allSubProcess.stream().allMatch(process -> "COMPLETED".equals(process.getPhase()))) {
				try (FileWriter fw = new FileWriter(errorFile);
		             BufferedWriter bw = new BufferedWriter(fw)) {
					bw.write("Output file of type " + runReportRequestVO.getOutputType() + " is not generated, please check the process " + parentProcessId + "\n");
				}catch (Exception e) {
					logger.error("Unable to write error file : {}", errorFile.getAbsolutePath(), e);
					throw e;
				}
				return errorFile.getAbsolutePath();
			}
		}

		// Reached only after a match, so this is the non-null output path of the matching process.
		return reqOutputFilePath;
	}	
		
}
