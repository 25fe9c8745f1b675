/*
 * Quartz job that flattens metadata through MetaFlatService after marking its process as running
 * and setting its log path. The "extractMetaDataJobParams" job param is read as a Boolean reload
 * flag and defaults to true when absent. Class-loading, SQL and IO failures are wrapped into a
 * JobExecutionException.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.MetaFlatService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Job that flattens the metadata through the MetaFlatService.
 */
@DisallowConcurrentExecution
@PersistJobDataAfterExecution
@Component
public class ExportMetadataJob extends OrbitInterruptableQuartzJob {

	private final Logger logger = LoggerFactory.getLogger(ExportMetadataJob.class);

	@Autowired
	private MetaFlatService metaFlatService;

	@Autowired
	private ProcessService processService;

	@Override
	public void executeJob(JobExecutionContext context) throws JobExecutionException {

		JobDataMap dataMap = context.getMergedJobDataMap();
		Long processId = dataMap.getLongValue("processId");
		logger.info("Started ExportMetadataJob. Job key=>{}, processId=>{}", context.getJobDetail().getKey(),
				processId);
		// The process is marked running before the log path is set and before any work is done.
		processService.setToRunningState(processId);
		logger.info("Job status is changed to RUNNING state");
		String logFilePath = processService.setLogFilePath(processId);
		logger.info("Log file path is updated to =>{}", logFilePath);
		OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
		Map<String, Object> jobParams = orbitProcess.getJobParams();
		// The key holds a Boolean directly, not a nested map, so any other value type fails the
		// cast.
		Boolean reload = (Boolean) jobParams.get("extractMetaDataJobParams");

		if (reload == null) {
			reload = true;
		}
		try {
			metaFlatService.flatifyMetaData(reload);
		} catch (ClassNotFoundException | SQLException | IOException e) {
			throw new JobExecutionException(e);
		}

	}
}
