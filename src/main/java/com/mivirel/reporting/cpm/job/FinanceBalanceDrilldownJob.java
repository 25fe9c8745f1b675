/*
 * Runs as a Quartz job that marks an orbit process as running, reads a cube id and a list of
 * balances from the process's job parameters, and asks the finance cube data service for
 * drill-down records for each balance in turn. The records from every balance are joined into one
 * list, which is written as JSON to a text file under the publish location, named after the
 * process id. The process is saved with that output path before the file is written. If the joined
 * list is empty, or writing fails, the process is marked completed with FAILURE and a
 * JobExecutionException is thrown.
 */
package com.mivirel.reporting.cpm.job;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.cpm.dto.BalanceDto;
import com.mivirel.reporting.cpm.exception.BalanceProcessException;
import com.mivirel.reporting.cpm.service.IFinanceCubeDataService;
import com.mivirel.reporting.job.OrbitInterruptableQuartzJob;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FinanceBalanceDrilldownJob extends OrbitInterruptableQuartzJob {

	private static final Logger LOGGER = LoggerFactory.getLogger(FinanceBalanceDrilldownJob.class);

	@Autowired
	private ProcessService processService;

	@Autowired
	private ReportingProperties reportingProperties;

	@Autowired
	private IFinanceCubeDataService financeCubeDataService;

	@Autowired
	private ObjectMapper objectMapper;
	
	static final String RECORDS = "records";

	@Override
	public void executeJob(JobExecutionContext context) throws JobExecutionException {
		
		String logFilePath = null;
		Long processId = null;

		Map<String, Object> serviceResult = null;
		List<Object> balanceResultList = new ArrayList<>();

		try {

			LOGGER.info("Begins finance balance drilldown Job");

			JobDataMap dataMap = context.getMergedJobDataMap();
			processId = dataMap.getLongValue("processId");

			LOGGER.info(" Job key=>{}, processId=>{}", context.getJobDetail().getKey(), processId);

			com.mivirel.reporting.domain.Process process = processService.setToRunningState(processId);

			LOGGER.info("Job status is changed to RUNNING state");

			logFilePath = this.reportingProperties.getOrbLogLocation() + processId.toString() + ".log";
			// The log path is only set on the in-memory process here; it reaches storage with the
			// saveOrbitProcess call further down.
			process.setLogFilePath(logFilePath);

			LOGGER.info("Log file path is updated to =>{}", logFilePath);

			OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");

			Map<String, Object> jobParams = orbitProcess.getJobParams();

			List<BalanceDto> balances = objectMapper.convertValue(jobParams.get("balances"),
					new TypeReference<List<BalanceDto>>() {
					});

			// Casting through Number accepts either an Integer or a Long from the deserialized
			// parameters, so 42 arriving as an Integer becomes 42L.
			Long cubeId = ((Number)jobParams.get("cubeId")).longValue();

			for (BalanceDto balance : balances) {
				
				serviceResult = financeCubeDataService.processBalanceDrillDown(cubeId, balance);

				List<Object> balDrill = (List<Object>) serviceResult.get(RECORDS);
				
				// A missing or empty records entry for one balance is skipped rather than failing
				// the job.
				if (CollectionUtils.isNotEmpty(balDrill)) {
					balanceResultList.addAll(balDrill);
				}
			}
			
			// This is reached only when no balance produced records, which includes an empty
			// balances list.
			if (balanceResultList.isEmpty()) {
				throw new BalanceProcessException("Balance drill down records are empty !!!");
			}

			// For process id 57 this gives the publish location followed by "57.txt".
			String outputFilePath = this.reportingProperties.getPubLocation() + processId + ".txt";

			process.setOutputFilePath(outputFilePath);
			process.setOutputType("TEXT");
			this.processService.saveOrbitProcess(process);

			LOGGER.info("Output file path is updated to =>{}", outputFilePath);

			// FileOutputStream replaces any existing file, and try-with-resources closes the
			// stream even when writeValue throws.
			try (FileOutputStream fos = new FileOutputStream(outputFilePath)) {
				this.objectMapper.writeValue(fos, balanceResultList);
			}

			LOGGER.info("Ends finance balance drilldown Job !!!");

		} catch (IOException | BalanceProcessException e) {
			// Only I/O and BalanceProcessException failures set the FAILURE state here; other
			// runtime exceptions propagate without it.
			this.processService.setToCompletedState(processId, "FAILURE");
			throw new JobExecutionException(e);
		}
		
	}

}
