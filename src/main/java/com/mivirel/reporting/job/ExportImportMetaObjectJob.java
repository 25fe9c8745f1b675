/*
 * Quartz job that either exports one meta object to the publish location or imports one from an
 * uploaded .orb file. It chooses by the "jobtype" value in "exportJobParams". It marks the process
 * as running and sets its log path first. On export it stores the output path and type on the
 * process. Every failure is turned into a message in error and thrown once at the end as a
 * JobExecutionException.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.metadata.query.impl.DomainIdNullException;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.ORBFileValidationService;
import com.mivirel.reporting.services.exceptions.BusinessObjectNotExistException;
import com.mivirel.reporting.services.exceptions.DoNotOverrideException;
import com.mivirel.reporting.services.exceptions.LogicalModelNotExistException;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.services.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@DisallowConcurrentExecution
@Component
public class ExportImportMetaObjectJob extends OrbitInterruptableQuartzJob {
	private final Logger logger = LoggerFactory.getLogger(ExportImportMetaObjectJob.class);

	@Autowired
	private MetaObjectService metaObjectService;

	@Autowired
	private ProcessService processService;

	@Autowired
	private ReportingProperties reportingProperties;

	@Autowired
	private ORBFileValidationService oRBFileValidationService;

	@Override
	public void executeJob(JobExecutionContext context) throws JobExecutionException {
		JobDataMap dataMap = context.getMergedJobDataMap();
		Long processId = dataMap.getLongValue("processId");
		logger.info("Started ExportImportMetaObjectJob. Job key=>{}, processId=>{}", context.getJobDetail().getKey(),
				processId);
		// The returned Process entity is updated and saved again after a successful export.
		com.mivirel.reporting.domain.Process process = processService.setToRunningState(processId);
		logger.info("Job status is changed to RUNNING state");
		OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");

		// Need to update the log file path
		Map<String, Object> jobParams = orbitProcess.getJobParams();
		String logFilePath = processService.setLogFilePath(processId);
		logger.info("Log file path is updated to =>{}", logFilePath);

		Map<String, Object> exportJobParams = (Map<String, Object>) jobParams.get("exportJobParams");
		String jobType = null;
		if (exportJobParams != null) {
			jobType = (String) exportJobParams.get("jobtype");
			logger.info("jobType=>{}", jobType);
		}
		String error = null;
		// Any other jobType, null included, takes the import path, which then needs
		// "importJobParams" to be present.
		if ("export".equals(jobType)) {
			logger.info("Starting Export flow..");
			String outputDir = reportingProperties.getPubLocation();
			Long metaObjectId = -1L;
			Object moId = exportJobParams.get("metaobjectid");
			// An absent id becomes the string "null". Parsing it fails, the error is set, and
			// metaObjectId stays -1, so the export is skipped.
			String objId = "" + moId;
			boolean zipExport = true;
			try {
				metaObjectId = Long.parseLong(objId);
			} catch (NumberFormatException e1) {
				error = e1.toString();
				logger.info("NumberFormatException, metaobject id is {} ", objId);
			}
			// The job id is recorded even when the id could not be parsed, and then holds -1.
			processService.setJobId(process, metaObjectId);
			String fileName = outputDir + processId + ".xml";
			logger.info("Exporting file Name {}", fileName);
			// Ids of zero or below skip the export, and the parse error, if any, fails the job.
			if (metaObjectId > 0 && StringUtils.isNotBlank(fileName)) {
				try {
					metaObjectService.exportMetaObject(metaObjectId, fileName, zipExport);
					// The recorded output is the ".orb" name with the same base, not the ".xml"
					// name passed to the export.
					process.setOutputFilePath(outputDir + processId + ".orb");
					process.setOutputType("ORB");
					processService.saveOrbitProcess(process);
					logger.info("Metaobject(s) exported successfully. fileName {}", fileName);
				} catch (NullPointerException e) {
					error = e.toString();
					logger.error("NullPointerException while exporting.", e);
				} catch (IOException e) {
					error = e.getMessage();
					logger.error("IOException while exporting.", e);

				} catch (Exception e) {
					logger.error("Exception while exporting ", e);
					error = e.getMessage();
					// Falling back to toString keeps error non-blank when an exception has no
					// message, so the job still fails.
					if (e.getMessage() == null) {
						error = e.toString();
					}

				}

			}
			logger.info("Export flow ended..");
		} else {
			logger.info("Starting Import flow..");
			Map<String, Object> importJobParams = (Map<String, Object>) jobParams.get("importJobParams");
			String filePath = (String) importJobParams.get("importJobFilePath");
			// A missing replaceMetaObject value is treated as false.
			Boolean replaceFlag = (Boolean) importJobParams.get("replaceMetaObject");

			if (replaceFlag == null) {
				replaceFlag = false;
			}

			logger.info("replaceFlag=> {}", replaceFlag);

			logger.info("filePath=> {}", filePath);
			File file = new File(filePath);

			// A nonexistent import file sets an error, so the job fails without importing.
			if (file.exists()) {
				MetaObject metaobject = null;
				try {
					// filePath ends with '.orb'
					String orbFilePath = Util.getUnZipPath(filePath);
					// The ORB file is validated only when existing objects are not being replaced.
					if (replaceFlag.equals(false)) {
						oRBFileValidationService.validate(orbFilePath, processId);
					}
					metaobject = metaObjectService.importMetaObject(orbFilePath, replaceFlag);
					// A null import result counts as a failure with the "invalid file" message.
					if (metaobject == null) {
						logger.info("metaobject is null ,Invalid file uploaded.Please upload valid file.");
						error = "invalid file";
					} else {
						logger.info("File imported successfully.");
					}
				} catch (NullPointerException e) {
					error = e.toString();
					logger.error("NullPointerException while importing.", e);
				} catch (DomainIdNullException e) {
					logger.error("DomainIdNullException while importing.", e);
					error = e.getMessage();
				} catch (LogicalModelNotExistException e) {
					logger.error("LogicalModelNotExistException while importing.", e);
					error = e.getMessage();

				} catch (BusinessObjectNotExistException e) {
					logger.error("BusinessObjectNotExistException while importing.", e);
					error = e.getMessage();

				} catch (DoNotOverrideException e) {
					logger.error("DoNotOverrideException while importing.", e);
					error = e.getMessage();
				} catch (Exception e) {
					logger.error("Exception while importing.", e);
					error = e.getMessage();
					if (e.getMessage() == null) {
						error = e.toString();
					}
				}
			} else {
				logger.error("Import file does not exist. filePath {}", filePath);
				error = "Import file does not exist: " + filePath;
			}
			logger.info("Import flow ended..");
		}
		// A non-blank error from either path fails the job.
		if (StringUtils.isNotBlank(error)) {
			throw new JobExecutionException(error);
		}
	}
}
