/*
 * Runs as a non-concurrent Quartz job that imports reports from an ERP data source described by an
 * authority detail. It marks the process running, sets the log path and reads the
 * "importOracleJobParams" map from the job params. A datasourceKey is required, and the "reports"
 * JSON string is parsed into DTOs with Jackson. When the list is non-empty, the job loads the
 * authority detail and passes both to the adapter. Errors are raised as RuntimeException, not
 * JobExecutionException.
 */
package com.mivirel.reporting.job;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.dto.ImportOracleReportDTO;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.repositories.AuthorityDetailsRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.OracleErpAdapter;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@DisallowConcurrentExecution
public class ImportOracleReportsJob extends OrbitInterruptableQuartzJob {
	private final Logger logger = LoggerFactory.getLogger(ImportOracleReportsJob.class);

	@Autowired
	private ProcessService processService;

	@Autowired
	private OracleErpAdapter oracleErpAdapter;

	@Autowired
	private AuthorityDetailsRepository authorityDetailsRepository;

	@Autowired
	private ObjectMapper objectMapper;

	@Override
	public void executeJob(JobExecutionContext context) throws JobExecutionException {
		JobDataMap dataMap = context.getMergedJobDataMap();
		Long processId = dataMap.getLongValue("processId");
		logger.info("Started ImportOracleReportsJob. Job key=>{}, processId=>{}",context.getJobDetail().getKey(), processId);
		processService.setToRunningState(processId);
		logger.info("Job status is changed to RUNNING state");
		OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");		
		Map<String, Object> jobParams = orbitProcess.getJobParams();
		String logFilePath = processService.setLogFilePath(processId);
		logger.info("Log file path is updated to =>{}", logFilePath);
		Map<String,Object> importJobParams =(Map<String, Object>) jobParams.get("importOracleJobParams");
		// The check fails before any parsing, so a missing key stops the job without touching the
		// data source.
		if(importJobParams.get("datasourceKey") == null) {
			logger.info("Authorization is required to import oracle report(s)");
			throw new RuntimeException("Authorization is required to import oracle report(s)");
		}
		// The cast needs an Integer; a Long stored under this key would throw ClassCastException.
		Integer authDetailId =(Integer) importJobParams.get("datasourceKey");
		logger.info("authDetailId=>{}",authDetailId);
		String reportsString = (String) importJobParams.get("reports");
		List<ImportOracleReportDTO> importReports = new ArrayList<>();
		try {
			 // The TypeReference keeps the element type, so Jackson builds ImportOracleReportDTO
			 // objects instead of generic maps; a JSON "[]" gives an empty list.
			 importReports = objectMapper.readValue(reportsString, new TypeReference<ArrayList<ImportOracleReportDTO>>() {
			 });
			logger.info("Importing reports");
			for(ImportOracleReportDTO importOracleReportDTO:importReports) {
				logger.debug(importOracleReportDTO.getReportName()+"=="+importOracleReportDTO.getReportShortName()+"=="+importOracleReportDTO.getApplicationName());
			}
		} catch (Exception e) {
			logger.info("Error when converting reports json to object");
			logger.error("Error=>{}", e);
			throw new RuntimeException("Parsing error when converting reports json to object");
		}
		// finally importing the reports
		if (!importReports.isEmpty()) {
			// The key is widened to the repository's long id, so 12 becomes 12L.
			AuthorityDetail authorityDetail = authorityDetailsRepository.getOne(authDetailId.longValue());
			try {
				oracleErpAdapter.importOracleReports(authorityDetail, importReports);
			} catch (DataSourceConnectionFailedException | OrbitMetadataException e) {
				logger.error("Error when importing oracle report(s)=>{}", e);
				throw new RuntimeException("Error when importing oracle report(s)", e);
			}
		}
	}
}
