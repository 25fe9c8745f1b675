/*
 * Runs a subledger drilldown as a Quartz job and writes the returned records to a file. The job
 * marks its process RUNNING and reads the job parameters: a source data connection id, a list of
 * drilldown DTOs, a cloud data source type and a cube id. It passes them to the drilldown service.
 * The returned records are written as JSON to a .txt file named by the process id, and the output
 * path and TEXT type are saved on the process. A "failed" result or an IO error marks the process
 * FAILURE and is rethrown as a JobExecutionException.
 */
package com.mivirel.reporting.cpm.job;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.cpm.dto.SubLedgerDrillDownDto;
import com.mivirel.reporting.cpm.exception.FinanceDrillDownException;
import com.mivirel.reporting.cpm.finance.drilldown.IFinanceDrillDownService;
import com.mivirel.reporting.domain.Process;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceType;
import com.mivirel.reporting.job.OrbitInterruptableQuartzJob;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FinanceSubledgerDrilldownJob extends OrbitInterruptableQuartzJob {
	private static final Logger LOGGER = LoggerFactory.getLogger(FinanceSubledgerDrilldownJob.class);
	@Autowired
	private ProcessService processService;
	@Autowired
	private ReportingProperties reportingProperties;
	@Autowired
	private IFinanceDrillDownService financeDrillDownService;
	@Autowired
	private MetaObjectRepository metaObjectRepository;
	@Autowired
	private ObjectMapper objectMapper;

	@Override
	public void executeJob(final JobExecutionContext context) throws JobExecutionException {
		String logFilePath = null;
		Long processId = null;
		try {
			LOGGER.info("Begins finance journal drilldown Job");
			JobDataMap dataMap = context.getMergedJobDataMap();
			processId = dataMap.getLongValue("processId");

			LOGGER.info(" Job key=>{}, processId=>{}", context.getJobDetail().getKey(), processId);
			// Get process and update its state
			Process process = processService.setToRunningState(processId);
			LOGGER.info("Job status is changed to RUNNING state");

			logFilePath = reportingProperties.getOrbLogLocation() + processId.toString() + ".log";
			// The log path is only set on the entity here; it is persisted by the saveOrbitProcess
			// call after the service returns.
			process.setLogFilePath(logFilePath);
			LOGGER.info("Log file path is updated to =>{}", logFilePath);

			// Get parameters
			OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
			Map<String, Object> jobParams = orbitProcess.getJobParams();

			// Ids may arrive as Integer or Long, so they are read as Number and widened; the cube
			// id below is handled the same way.
			Long metaObjectId = ((Number) jobParams.get("sourceDataConnectionId")).longValue();
			// Spring Data JPA's getOne returns a lazy reference, so an unknown id surfaces only
			// when the entity is first accessed.
			MetaObject sourceDataConnection = metaObjectRepository.getOne(metaObjectId);

			// convertValue rebuilds the typed DTO list and enum from the generic map and list
			// values stored in the job parameters.
			List<SubLedgerDrillDownDto> subledgerDrilldownList = objectMapper.convertValue(
					jobParams.get("subLedgerDrillDownDtoList"), new TypeReference<List<SubLedgerDrillDownDto>>() {
					});

			CloudDataSourceType cloudDataSourceType = objectMapper
					.convertValue(jobParams.get("cloudDataSourceType"), new TypeReference<CloudDataSourceType>() {
					});
			Map<String, Object> result = financeDrillDownService.getSubLedgerDrillDown(sourceDataConnection,
					subledgerDrilldownList, ((Number) jobParams.get("cubeId")).longValue(), cloudDataSourceType);
			
			// The result must contain a "status"; "failed" becomes a FinanceDrillDownException
			// carrying "msg", which the catch turns into FAILURE.
			if (result.get("status").equals("failed")) {
				throw new FinanceDrillDownException((String) result.get("msg"));
			}
			Object drillDownData = result.get("records");
			
			// For process 77 the file is the publish location plus "77.txt". The path is saved
			// before the file is written.
			String outputFilePath = reportingProperties.getPubLocation() + processId + ".txt";
			process.setOutputFilePath(outputFilePath);
			process.setOutputType("TEXT");
			processService.saveOrbitProcess(process);
			LOGGER.info("Output file path is updated to =>{}", outputFilePath);
			try (FileOutputStream fos = new FileOutputStream(outputFilePath)) {
				objectMapper.writeValue(fos, drillDownData);
			}

			LOGGER.info("Ends finance journal drilldown Job !!!");
		} catch (FinanceDrillDownException | IOException e) {
			processService.setToCompletedState(processId, "FAILURE");
			throw new JobExecutionException(e);
		}
	}

}
