/*
 * Produces a scheduled finance report and hands each requested output to its deliveries. The run
 * marks its process RUNNING and checks the positional report parameters. It builds a
 * FinanceReportJobContext and gets one workbook from the finance report service. For each schedule
 * output it creates a child OUTPUT process, saves the workbook under that child's id, marks the
 * child completed, then schedules email or FTP jobs, each recorded as a DELIVERY process. Quartz
 * runs at most one instance of this job detail at a time and keeps its job data between runs.
 */
package com.mivirel.reporting.cpm.job;

import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;
import com.mivirel.reporting.cpm.dto.FinanceReportJobContext;
import com.mivirel.reporting.cpm.exception.FinanceReportException;
import com.mivirel.reporting.cpm.service.impl.FinanceReportService;
import com.mivirel.reporting.domain.Process;
import com.mivirel.reporting.job.FTPFileTransferJob;
import com.mivirel.reporting.job.OrbitInterruptableQuartzJob;
import com.mivirel.reporting.job.SendEmailJob;
import com.mivirel.reporting.metadata.FileNameModel;
import com.mivirel.reporting.metadata.util.EscapeChars;
import com.mivirel.reporting.schedule.enums.OrbitProcessType;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.OutputDelivery;
import com.mivirel.reporting.schedule.vo.ScheduleOutput;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.services.util.Util;
import com.mivirel.reporting.web.util.FileNameUtils;
import com.mivirel.reporting.web.util.OrbitPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finance report schedule job class.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
@Component
public class FinanceReportRunJob extends OrbitInterruptableQuartzJob {
	private static final Logger LOGGER = LoggerFactory.getLogger(FinanceReportRunJob.class);

	@Autowired
	private ReportingProperties reportingProperties;
	@Autowired
	private FinanceReportService financeReportService;
	@Autowired
	private ProcessService processService;
	/**
	 * Key under which each entry of the reportParams list holds its value.
	 */
	static final String VALUE = "value";

	@Override
	public void executeJob(JobExecutionContext context) throws JobExecutionException {
		String logFilePath = null;
		Long processId = null;
		try {
			LOGGER.info("Begins Finance Report Run Job");
			JobDataMap dataMap = context.getMergedJobDataMap();
			processId = dataMap.getLongValue("processId");
			LOGGER.info(" Job key=>{}, processId=>{}", context.getJobDetail().getKey(), processId);
			//Get process and update its state
			Process process = processService.setToRunningState(processId);
			LOGGER.info("Job status is changed to RUNNING state");
			// The log location and the id are joined with no separator, so with process 42 the
			// path is the location followed by "42.log"; the configured location must end with a
			// separator.
			logFilePath = reportingProperties.getOrbLogLocation() + processId.toString() + ".log";
			process.setLogFilePath(logFilePath);
			// The saved entity replaces the local one, so later steps work on what the service
			// returned.
			process  = processService.saveOrbitProcess(process);
			LOGGER.info("Log file path is updated to =>{}", logFilePath);
			//Get parameters
			OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
			Long reportId = orbitProcess.getReportId();
			LOGGER.info("reportId=>{}", reportId);
			Map<String, Object> jobParams = orbitProcess.getJobParams();
			// reportParams is read by position: 0 cube id, 1 ledger ids, 2 period name, 3
			// currency, 4 segment override, 5 generate-drilldown flag, 6 authenticated-drilldown
			// flag. Only entries 0 to 3 are checked for null.
			List<Map<String, Object>> loadJobParams = (List<Map<String, Object>>) jobParams.get("reportParams");
			// These JobExecutionExceptions are not among the types the outer catch handles, so
			// they leave this method without the process being set to FAILURE.
			if (loadJobParams != null  && loadJobParams.get(0).get(VALUE) ==  null) {
				LOGGER.error("Finance Cube Id is null");
				throw new JobExecutionException("Invalid Finance Cube");
			}
			if (loadJobParams != null  && loadJobParams.get(1).get(VALUE) ==  null) {
				LOGGER.error("LedgerId is null");
				throw new JobExecutionException("Invalid Ledger");
			}
			if (loadJobParams != null  && loadJobParams.get(2).get(VALUE) ==  null) {
				LOGGER.error("PeriodName is null");
				throw new JobExecutionException("Invalid Period Name");
			}
			if (loadJobParams != null  && loadJobParams.get(3).get(VALUE) ==  null) {
				LOGGER.error("Currency is null");
				throw new JobExecutionException("Invalid Currency");
			}
			
			FinanceReportJobContext finRepJobContext = new FinanceReportJobContext();
			// The cube id is accepted as Integer, String or Long and always stored as Long, so 7,
			// "7" and 7L all become 7L. A value of any other type leaves the cube id unset.
			if(loadJobParams.get(0).get(VALUE) instanceof Integer){
				finRepJobContext.setCubeId(Long.valueOf((Integer) loadJobParams.get(0).get(VALUE)));
			}else if(loadJobParams.get(0).get(VALUE) instanceof String){
				finRepJobContext.setCubeId(Long.valueOf((String) loadJobParams.get(0).get(VALUE)));
			}else if(loadJobParams.get(0).get(VALUE) instanceof Long){
				finRepJobContext.setCubeId((Long) loadJobParams.get(0).get(VALUE));
			}
			// The ledger value must be a list of numbers. Each element is widened with longValue,
			// so Integer 3 and Long 3 both become 3L.
			finRepJobContext.setLedgerIdList(((List<Number>) loadJobParams.get(1).get(VALUE)).stream().map(Number::longValue).collect(Collectors.toList()));
			finRepJobContext.setPeriod((String) loadJobParams.get(2).get(VALUE));
			finRepJobContext.setCurrency((String) loadJobParams.get(3).get(VALUE));
			finRepJobContext.setSegmentOverride((String) loadJobParams.get(4).get(VALUE));
			finRepJobContext.setReportId(reportId);
			finRepJobContext.setGenerateDrilldown((Boolean) loadJobParams.get(5).get(VALUE));
			finRepJobContext.setIsAuthenticatedDrilldown((Boolean) loadJobParams.get(6).get(VALUE));
			// This array feeds only the log line below, one value for each of its five
			// placeholders.
			Object[] params = new Object[] { loadJobParams.get(0).get(VALUE), loadJobParams.get(1).get(VALUE),
					loadJobParams.get(2).get(VALUE), loadJobParams.get(3).get(VALUE),loadJobParams.get(4).get(VALUE)};
			LOGGER.info(
					"Input parameters  Cube ID: {}, LedgerID's:  {}, Period : {}, Currency :  {}, Segment OVerride  {}",
					params);

			// One workbook is generated once and then saved again for every output in the loop.
			Workbook workbook = financeReportService.runFinanceReport(finRepJobContext);

			// The extension and format are not reset inside the loop. An output type other than
			// XLSX or PDF keeps the previous output's values, or "xlsm" with a null format if it
			// comes first.
			String templateExtension = "xlsm";
			String outputFilePath = "";
			SaveFileFormat sfm = null;

			List<ScheduleOutput> outputs = orbitProcess.getOutputs();
			for (ScheduleOutput output : outputs) {
				// XLSX outputs are written as macro-enabled Xlsm files with the .xlsm extension.
				if ("XLSX".equals(output.getOutputType())) {
					templateExtension = "xlsm";
					sfm = SaveFileFormat.Xlsm;
				} else if ("PDF".equals(output.getOutputType())) {
					templateExtension = "pdf";
					sfm = SaveFileFormat.Pdf;
				}
				// Each output gets its own child process under the run's processId, and the child
				// id names the file. For example, child 105 with PDF output is written to the
				// publish location plus "105.pdf".
				Long nextRunProcessId = processService.createOrbitProcess(processId, OrbitProcessType.OUTPUT, null,
						orbitProcess);
				outputFilePath = reportingProperties.getPubLocation() + nextRunProcessId + "." + templateExtension;
				Process childProcess = processService.setToRunningState(nextRunProcessId);
				childProcess.setOutputFilePath(outputFilePath);
				// The stored output type is the upper-cased extension, "XLSM" or "PDF".
				childProcess.setOutputType(templateExtension.toUpperCase());
				processService.saveOrbitProcess(childProcess);
				LOGGER.info("Output file path is updated to =>{}", outputFilePath);
				// If the save fails, the child is marked FAILURE and the exception is rethrown.
				// Because it is a JobExecutionException it bypasses the outer catch, and the
				// remaining outputs are not produced.
				try {
					saveReportTemplate(outputFilePath, sfm, workbook);
				} catch (JobExecutionException e) {
					processService.setToCompletedState(childProcess.getId(), "FAILURE");
					throw e;
				}
				// The child is completed before delivery, and applyDeliveries reloads it so
				// deliveries see the saved state.
				processService.setToCompletedState(childProcess.getId(), null);
				applyDeliveries(context, orbitProcess, childProcess, output);
			}
			LOGGER.info("Ends Finance Report Run Job");

		} catch (FinanceReportException | SchedulerException e) {
			processService.setToCompletedState(processId, "FAILURE");
			throw new JobExecutionException(e);
		}

	}

	/**
	 * Streams the workbook to the path in the given format; try-with-resources closes the stream
	 * on both success and failure. FileNotFoundException, raised when the file cannot be created,
	 * gets a message naming the path. Any other IOException keeps only its message.
	 */
	private void saveReportTemplate(String outputFilePath, SaveFileFormat sfm, Workbook workbook)
			throws JobExecutionException {
		try (OutputStream os = new FileOutputStream(outputFilePath)) {
			workbook.save(os, sfm);
		} catch (FileNotFoundException e) {
			throw new JobExecutionException("File path "+outputFilePath+" do not exists");
		} catch (IOException e) {
			throw new JobExecutionException(e.getMessage());
		}
	}


	/**
	 * Builds the formatted delivery file name. The format is the REPORT_OUTPUT_FILE_NAME
	 * preference unless the delivery supplies a non-empty name. The base name is the parent's
	 * description when a parent exists, otherwise the process's own description, otherwise the
	 * output file name without its extension. The report id is the parent's when it is above zero.
	 * The run time is the schedule time, falling back to the created date. Any exception falls
	 * back to formatting with a null model.
	 */
	private String getPreferenceFileName(Process process, String outputFileName) {
		String preferencefileName = "";
		try {
			String reportNamePreference = OrbitPreferences.getPreference("REPORT_OUTPUT_FILE_NAME");
			if (StringUtils.isNotEmpty(outputFileName)) {
				reportNamePreference = outputFileName;
			}
			Long reportId = process.getReportId();
			if (process.getParent() != null) {
				if (StringUtils.isNotBlank(process.getParent().getDescription())) {
					preferencefileName = process.getParent().getDescription();
				}
				if (process.getParent().getReportId() > 0) {
					reportId = process.getParent().getReportId();
				}
			} else {
				if (StringUtils.isNotBlank(process.getDescription())) {
					preferencefileName = process.getDescription();
				} else if (StringUtils.isNotBlank(process.getOutputFilePath())) {
					// Takes the text after the last separator, so "/pub/105.pdf" gives "105" once
					// the extension is removed.
					String fileName = process.getOutputFilePath()
							.substring(process.getOutputFilePath().lastIndexOf(File.separator) + 1);
					preferencefileName = FilenameUtils.removeExtension(fileName);
				}
			}
			FileNameModel fileNameModel = new FileNameModel();
			fileNameModel.setReportName(preferencefileName);
			fileNameModel.setReportId(reportId);
			fileNameModel.setProcessId(process.getId());
			fileNameModel.setFormatValue(reportNamePreference);
			fileNameModel.setRunTimeDate(
					process.getScheduleTime() != null ? process.getScheduleTime() : process.getCreatedDate());

			preferencefileName = FileNameUtils.getReportFormattedName(fileNameModel);
		} catch (Exception e) {
			preferencefileName = FileNameUtils.getReportFormattedName(null);
		}
		return preferencefileName;
	}

	/**
	 * Resolves where a delivery's file lives. It takes a name, strips its extension and expands
	 * any currentDate token, falls back to jobName-processId, and escapes it for file names. It
	 * then places the file in a directory named by the process id beside the output file. For
	 * output "/pub/105.pdf" of process 105 the directory is "/pub/105/". Zipped deliveries get a
	 * path from Util.getZipPath; otherwise the output is copied there.
	 */
	private String getAttachementPath(OrbitProcess orbitProcess, Process process, Boolean zipOuput, String fileName) {
		String preferencefileName = getPreferenceFileName(process, fileName);
		if (StringUtils.isNotEmpty(preferencefileName)) {
			fileName = preferencefileName;
		}
		String attachmentPath;
		// The extension is captured before getFormatedFileName strips it, so a supplied
		// "report.pdf" still ends in ".pdf".
		String extension = FilenameUtils.getExtension(fileName);
		fileName = getFormatedFileName(fileName);
		// getFormatedFileName returns null only for a null input, which happens when there is
		// neither a preference name nor a delivery file name.
		if (fileName == null) {
			fileName = orbitProcess.getJobName() + "-" + process.getId().toString();
		}
		fileName = EscapeChars.forFileName(fileName);
		String filePath = process.getOutputFilePath();
		String path = filePath.substring(0, filePath.lastIndexOf(File.separator) + 1) + process.getId()
				+ File.separator;
		if (Boolean.TRUE.equals(zipOuput)) {
			attachmentPath = Util.getZipPath(filePath, "zip", fileName, path);
		} else {
			// With no extension in the chosen name, the output file's own extension is used, for
			// example "pdf" for "/pub/105.pdf".
			if (extension == null || (extension != null && extension.length() == 0)) {
				extension = FilenameUtils.getExtension(process.getOutputFilePath());
			}
			File directory = new File(path);
			if (!directory.exists()) {
				// mkdir creates only the last level. Its parent is the directory the output file
				// was saved in.
				directory.mkdir();
			}
			attachmentPath = path + fileName + "." + extension;
			try {
				FileUtils.copyFile(new File(process.getOutputFilePath()), new File(attachmentPath));
			} catch (IOException e) {
				LOGGER.error("Fail to find file", e);
			}
		}
		return attachmentPath;
	}

	/**
	 * Reloads the child process from the service, then dispatches each delivery by type. The
	 * switch has cases only for EMAIL and FTP and no default, so other delivery types are skipped.
	 */
	protected void applyDeliveries(JobExecutionContext context, OrbitProcess orbitProcess, Process process,
			ScheduleOutput scheduleOutput) {
		List<OutputDelivery> deliveries = scheduleOutput.getDeliveries();
        // Reload the process before delivering it.
        process = processService.findProcess(process.getId());
		for (OutputDelivery outputDelivery : deliveries) {
			LOGGER.info("Processing deliveries for the report=>{}, and output is=>{}", orbitProcess.getJobName(),
					scheduleOutput.getOutputType());

			switch (outputDelivery.getDeliveryType()) {
			case EMAIL:

				processEmail(orbitProcess, process, context, outputDelivery);
				break;
			case FTP:
				processFTP(outputDelivery, orbitProcess, process, context);
				break;
			}
		}
	}

	/**
	 * Schedules a SendEmailJob for one email delivery. It resolves the attachment, creates a
	 * DELIVERY process under the output process and sets its log path. It fills the job data and
	 * template tokens, schedules the job, and stores the job description and trigger key against
	 * the delivery process.
	 */
	private void processEmail(OrbitProcess orbitProcess, Process process, JobExecutionContext context,
			OutputDelivery outputDelivery) {
		String emailIds = outputDelivery.getUsers();
		String toEmailIds = outputDelivery.getToUsers();
		String ccEmailIds = outputDelivery.getCcUsers();
		String bccEmailIds = outputDelivery.getBccUsers();
		String emailBody = outputDelivery.getEmailBody();
		String emailSubject = outputDelivery.getEmailSubject();
		Boolean zipOuput = outputDelivery.isZipOuput();
		String fileName = outputDelivery.getFileName();
		String attachmentPath = getAttachementPath(orbitProcess, process, zipOuput, fileName);
		LOGGER.info("Delivery job is initiating to send email to :{} ", emailIds);
		LOGGER.info("Attachment path : {}", attachmentPath);
		Long processId = processService.createEmailProcess(process.getId(), OrbitProcessType.DELIVERY,
				orbitProcess.getJobName(), orbitProcess);
		String logFilePath = processService.setLogFilePath(processId);
		LOGGER.info("Log file path is update to =>{}", logFilePath);
		JobDataMap emailDataMap = new JobDataMap();
		Map<String, String> tokens = new HashMap<>();
		tokens.put("title", "Email output(" + orbitProcess.getJobName() + ") with Attachment");
		tokens.put("name", "Recipient");
		tokens.put("jobName", orbitProcess.getJobName());
		tokens.put("status", "Successful");
		tokens.put("error", "No Errors");
		// The token uses the parent's id when there is one, so the email refers to the report run
		// rather than the output child.
		if (process.getParent() != null) {
			tokens.put("processId", process.getParent().getId().toString());
		} else {
			tokens.put("processId", process.getId().toString());
		}
		tokens.put("emailBody", emailBody);
		tokens.put("emailSubject", emailSubject);
		emailDataMap.put("toEmail", toEmailIds);
		emailDataMap.put("ccEmail", ccEmailIds);
		emailDataMap.put("bccEmail", bccEmailIds);
		emailDataMap.put("processId", processId);
		emailDataMap.put("emailJobId", processId);
		emailDataMap.put("attachmentPath", attachmentPath);
		emailDataMap.put("NO_SECURITY", Boolean.TRUE);
		emailDataMap.put("NO_NOTIFICATION", Boolean.TRUE);
		emailDataMap.put("outputType", process.getOutputType());
		emailDataMap.put("orbitProcess", orbitProcess);
		// HTML outputs use the inline process-view template; every other type is sent as an
		// attachment notification.
		if ("HTML".equals(process.getOutputType())) {
			emailDataMap.put("emailTemplate", "email_templates/html_process_view.html");
			emailDataMap.put("inline", true);
		} else {
			emailDataMap.put("emailTemplate", "email_templates/process_complete_attachment_notification.html");
			emailDataMap.put("inline", false);
		}
		emailDataMap.put("tokens", tokens);
		// The returned trigger key is stored on the delivery process below, linking it to the
		// scheduled email job.
		String triggerKey = scheduleJob(context, emailDataMap, SendEmailJob.class.getName());

		OrbitProcess emailOrbitProcess = new OrbitProcess();
		emailOrbitProcess.setUserId(orbitProcess.getUserId());
		emailOrbitProcess.setTenantId(orbitProcess.getTenantId());
		emailOrbitProcess.setJobName("Email Delivery Job");
		emailOrbitProcess.setJobClass("com.mivirel.reporting.job.SendEmailJob");
		emailOrbitProcess.setDataMap(emailDataMap);
		processService.updateDetails(processId, emailOrbitProcess);
		processService.updateTriggerKey(processId, triggerKey);
		LOGGER.info("Email with attachment {} is submitted successfully", attachmentPath);
	}

	/**
	 * Schedules an FTPFileTransferJob for one FTP delivery, recording a DELIVERY process the same
	 * way email does. Unlike email, it places an FTP-specific OrbitProcess in the job data. Any
	 * exception is logged and swallowed, so an FTP problem does not fail the report run.
	 */
	private void processFTP(OutputDelivery outputDelivery, OrbitProcess orbitProcess,
			com.mivirel.reporting.domain.Process process, JobExecutionContext context) {
		Boolean zipOuput = outputDelivery.isZipOuput();
		String fileName = outputDelivery.getFileName();
		try {
			String attachmentPath = getAttachementPath(orbitProcess, process, zipOuput, fileName);
			Long processId = processService.createFTPProcess(process.getId(), OrbitProcessType.DELIVERY,
					orbitProcess.getJobName(), null);
			processService.setLogFilePath(processId);
			JobDataMap ftpDataMap = new JobDataMap();
			ftpDataMap.put("processId", processId);
			ftpDataMap.put("deliveryId", outputDelivery.getDeliveryId());
			ftpDataMap.put("outputFilePath", attachmentPath);
			ftpDataMap.put("outputType", process.getOutputType());
			ftpDataMap.put("zipOutput", zipOuput);
			ftpDataMap.put("deliveryConfig", outputDelivery.getDeliveryConfig());
			String jobClass = FTPFileTransferJob.class.getName();
			OrbitProcess ftpOrbitProcess = new OrbitProcess();
			ftpOrbitProcess.setUserId(orbitProcess.getUserId());
			ftpOrbitProcess.setTenantId(orbitProcess.getTenantId());
			ftpOrbitProcess.setJobName("FTP Delivery Job");
			ftpOrbitProcess.setJobClass(jobClass);
			ftpOrbitProcess.setDataMap(ftpDataMap);
			// The FTP OrbitProcess is added to the same map it carries as its data map, after
			// setDataMap.
			ftpDataMap.put("orbitProcess", ftpOrbitProcess);
			String triggerKey = scheduleJob(context, ftpDataMap, jobClass);
			processService.updateDetails(processId, ftpOrbitProcess);
			processService.updateTriggerKey(processId, triggerKey);
			LOGGER.info("Output file : {}, transferred successfully.", orbitProcess.getOutputFilePath());
		} catch (Exception ex) {
			LOGGER.error("Error in FTPing the file..", ex);
		}
	}

	/**
	 * Removes any extension, then replaces a "{currentDate:FORMAT}" token with today's date in
	 * that SimpleDateFormat pattern. For example, "Sales_{currentDate:yyyyMMdd}.xlsx" becomes
	 * "Sales_" followed by today's date as yyyyMMdd.
	 */
	private String getFormatedFileName(String fileName) {
		String extension = FilenameUtils.getExtension(fileName);
		if (extension != null && extension.length() > 0) {
			fileName = FilenameUtils.removeExtension(fileName);
		}
		if (fileName != null) {
			// substringBetween reads from the first "{" to the next "}", but the replacement below
			// spans from the first "{" to the last "}". Several tokens are therefore replaced as
			// one block.
			String currentDate = StringUtils.substringBetween(fileName, "{", "}");
			if (currentDate != null && StringUtils.contains(currentDate, "currentDate")) {
				String dateFormat = currentDate.replace("currentDate:", "");
				java.util.Date dNow = new java.util.Date();
				// SimpleDateFormat throws IllegalArgumentException for an invalid pattern, and
				// nothing in this method catches it.
				SimpleDateFormat ft = new SimpleDateFormat(dateFormat);
				String dateString = ft.format(dNow);
				fileName = fileName.replace(fileName.substring(fileName.indexOf("{"), fileName.lastIndexOf("}") + 1),
						dateString);
			}
		}

		return fileName;

	}

}
