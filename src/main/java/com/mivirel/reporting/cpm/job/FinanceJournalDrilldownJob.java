/*
 * Runs as a Quartz job that marks a process as running, loads the source data connection meta
 * object named in the job parameters, and converts the parameters into a list of journal
 * drill-down DTOs and a cloud data source type. It passes these, together with the cube id, to the
 * drill-down service. A result whose "status" is "failed" becomes a FinanceDrillDownException
 * carrying the result's "msg". Otherwise the process is saved with a TEXT output path, and the
 * result's "records" value is written as JSON to that file. A failed status or an I/O error marks
 * the process FAILURE and is rethrown as a JobExecutionException.
 */
package com.mivirel.reporting.cpm.job;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.cpm.dto.JournalDrillDownDto;
import com.mivirel.reporting.cpm.exception.FinanceDrillDownException;
import com.mivirel.reporting.cpm.finance.drilldown.IFinanceDrillDownService;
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

public class FinanceJournalDrilldownJob extends OrbitInterruptableQuartzJob {

	private static final Logger LOGGER = LoggerFactory.getLogger(FinanceJournalDrilldownJob.class);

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
	public void executeJob(JobExecutionContext context) throws JobExecutionException {
		
		String logFilePath = null;
		Long processId = null;

		try {

			LOGGER.info("Begins finance journal drilldown Job");

			JobDataMap dataMap = context.getMergedJobDataMap();
			processId = dataMap.getLongValue("processId");

			LOGGER.info(" Job key=>{}, processId=>{}", context.getJobDetail().getKey(), processId);

			com.mivirel.reporting.domain.Process process = processService.setToRunningState(processId);

			LOGGER.info("Job status is changed to RUNNING state");

			logFilePath = this.reportingProperties.getOrbLogLocation() + processId.toString() + ".log";
			process.setLogFilePath(logFilePath);

			LOGGER.info("Log file path is updated to =>{}", logFilePath);

			OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");

			Map<String, Object> jobParams = orbitProcess.getJobParams();
			
			// The connection id may arrive as an Integer or a Long; the Number cast turns either
			// into a long.
			Long metaObjectId = ((Number)jobParams.get("sourceDataConnectionId")).longValue();
			MetaObject sourceDataConnection = metaObjectRepository.getOne(metaObjectId);

			List<JournalDrillDownDto> journalDrilldownList = objectMapper.convertValue(jobParams.get("journalDrillDownDtoList"),
					new TypeReference<List<JournalDrillDownDto>>() {
					});
			
			// The raw parameter value, often a map or string after deserialization, is converted
			// into the CloudDataSourceType expected by the service.
			CloudDataSourceType cloudDataSourceType = objectMapper.convertValue(jobParams.get("cloudDataSourceType"),
					new TypeReference<CloudDataSourceType>() {
					});

			Map<String, Object> result = financeDrillDownService.getJournalDrillDownData(sourceDataConnection,
					journalDrilldownList, ((Number)jobParams.get("cubeId")).longValue(),cloudDataSourceType);
			
			// Only the exact status "failed" stops the job; any other status goes on to write the
			// records.
			if (result.get("status").equals("failed")) {
				throw new FinanceDrillDownException((String)result.get("msg"));
			}
			
			// The records value is written as it stands, with no check for emptiness, unlike the
			// balance drill-down job.
			Object drillDownData = result.get("records");

			// For process id 57 this gives the publish location followed by "57.txt".
			String outputFilePath = this.reportingProperties.getPubLocation() + processId + ".txt";
			
			process.setOutputFilePath(outputFilePath);
			process.setOutputType("TEXT");
			this.processService.saveOrbitProcess(process);

			LOGGER.info("Output file path is updated to =>{}", outputFilePath);

			try (FileOutputStream fos = new FileOutputStream(outputFilePath)) {
				this.objectMapper.writeValue(fos, drillDownData);
			}

			LOGGER.info("Ends finance journal drilldown Job !!!");

		} catch (FinanceDrillDownException | IOException e) {
			// Only these two exception types set the FAILURE state; other runtime exceptions leave
			// the process status as it was.
			this.processService.setToCompletedState(processId, "FAILURE");
			throw new JobExecutionException(e);
		}
		
	}

}
