/*
 * Turns one burst row into a scheduled delivery job, and makes password-protected copies of output
 * files. applyDeliveries picks the email or FTP path from the plan's delivery type. Each path
 * reads recipient or server settings from the row's COL keys and fills a Quartz JobDataMap,
 * OrbitProcess and JobInfo. It hands them to SchedulerProxy.triggerJob, then stores the process
 * details and the returned trigger key through ProcessService. protectFile sends a PDF to iText
 * encryption and Excel or Word files to their libraries, and renameFile does the byte copy used
 * for unsupported file types.
 */
package com.mivirel.reporting.services.util;

import com.aspose.words.Document;
import com.grapecity.documents.excel.Workbook;
import com.grapecity.documents.excel.XlsxSaveOptions;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.mivirel.reporting.domain.metaobjects.report.DeliveryPlan;
import com.mivirel.reporting.domain.security.DeliveryOption;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.job.FTPFileTransferJob;
import com.mivirel.reporting.job.JobInfo;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.service.SchedulerProxy;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.ScheduleOutput;
import com.mivirel.reporting.schedule.vo.TriggerDetail;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.web.util.OrbitPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.mail.MessagingException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.JobDataMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BurstDeliveryUtils {

	private final Logger logger = LoggerFactory.getLogger(BurstDeliveryUtils.class);

	@Autowired
	private SchedulerProxy schedulerProxy;

	@Autowired
	private ProcessService processService;

	/**
	 * Dispatches on the plan's delivery type: "EMAIL" and "FTP" each queue one job, any other
	 * value does nothing, and a null type throws NullPointerException from the String switch.
	 * delieverDataMap is the burst row that supplies the addresses or server settings, and linkUrl
	 * is only used on the email path.
	 */
	public void applyDeliveries(String reportName, ScheduleOutput scheduleOutput, DeliveryPlan deliveryPlan, String outputFilePath, String fileName, SortedMap<String, Object> delieverDataMap, String linkUrl,
			com.mivirel.reporting.domain.Process deliveryProcess, boolean isZipOuput) throws IOException, JSchException, SftpException, MessagingException {
		switch (deliveryPlan.getDeliveryType()) {
		case "EMAIL":
			processEmailDelivery(reportName, fileName, outputFilePath, delieverDataMap, linkUrl, deliveryPlan, deliveryProcess, isZipOuput);
			break;
		case "FTP":
			processFtpDelivery(fileName, outputFilePath, delieverDataMap, deliveryProcess, isZipOuput);
			break;
		}
	}

	/**
	 * Queues an FTPFileTransferJob for one output file. A non-negative COL2 is passed only as
	 * deliveryId, while a missing or negative one also makes the job map carry a DeliveryOption
	 * built from COL3 to COL7 and COL9 of the row.
	 */
	private void processFtpDelivery(String fileName, String outputFilePath, SortedMap<String, Object> ftpDataMap, com.mivirel.reporting.domain.Process deliveryProcess, boolean isZipOuput) {
		// The cast below unboxes COL2 through Long, so a BigDecimal from the result row is first
		// replaced with its long value, e.g. 42 becomes 42L; a value of any type other than Long
		// or BigDecimal throws ClassCastException there.
		if (ftpDataMap.get("COL2") instanceof BigDecimal) {
			ftpDataMap.put("COL2", ((BigDecimal) ftpDataMap.get("COL2")).longValue());
		}

		Long deliveryId = ftpDataMap.get("COL2") != null ? (long) ftpDataMap.get("COL2") : -1L;
		String severName = ftpDataMap.get("COL3") != null ? "" + ftpDataMap.get("COL3") : null;
		String userName = ftpDataMap.get("COL4") != null ? "" + ftpDataMap.get("COL4") : null;
		String password = ftpDataMap.get("COL5") != null ? "" + ftpDataMap.get("COL5") : null;
		String serverPort = ftpDataMap.get("COL6") != null ? "" + ftpDataMap.get("COL6") : null;
		String directory = ftpDataMap.get("COL7") != null ? "" + ftpDataMap.get("COL7") : null;

		// COL9 defaults to the string "false" when absent, while the other settings stay null.
		String isSecured = ftpDataMap.get("COL9") != null ? "" + ftpDataMap.get("COL9") : "false";

		// The job gets the extension of the written file and the delivery name without its
		// extension, e.g. outputFilePath /out/r.xlsx and fileName Sales.xlsx give outputType xlsx
		// and fileName Sales.
		String extension = FilenameUtils.getExtension(outputFilePath);
		User loggedInUser = SecurityUtils.loggedInUser();
		Long ftpProcessId = deliveryProcess.getId();
		JobDataMap jobDataMap = new JobDataMap();
		jobDataMap.put("processId", ftpProcessId);
		jobDataMap.put("deliveryId", deliveryId);
		jobDataMap.put("outputFilePath", outputFilePath);
		jobDataMap.put("outputType", extension);
		jobDataMap.put("fileName", FilenameUtils.removeExtension(fileName));
		jobDataMap.put("NO_SECURITY", true);
		jobDataMap.put("NO_NOTIFICATION", true);
		jobDataMap.put("zipOutput", isZipOuput);
		// Only reached without a usable COL2; Integer.valueOf throws NumberFormatException when
		// COL6 is null or not a whole number, so the port column has to be filled in this case.
		if (deliveryId < 0) {
			DeliveryOption dOption = new DeliveryOption();
			dOption.setServername(severName);
			dOption.setUsername(userName);
			dOption.setPassword(password);
			dOption.setPort(Integer.valueOf(serverPort));
			dOption.setRemotedirectory(directory);
			dOption.setRemotefile(fileName);
			dOption.setSecured(isSecured);
			jobDataMap.put("deliveryOption", dOption);
		}

		String jobClass = FTPFileTransferJob.class.getName();

		OrbitProcess ftpOrbitProcess = new OrbitProcess();
		ftpOrbitProcess.setUserId(loggedInUser.getId());
		ftpOrbitProcess.setTenantId(loggedInUser.getTenant().getId());
		ftpOrbitProcess.setJobName("FTP Delivery Job");
		ftpOrbitProcess.setJobClass(jobClass);
		ftpOrbitProcess.setDataMap(jobDataMap);

		// The delivery process id serves both as the numeric id and as the job key string.
		JobInfo jobInfo = new JobInfo(ftpProcessId, ftpProcessId + "", loggedInUser.getLogin(), loggedInUser.getTenant().getId() + "", ftpOrbitProcess, jobClass);
		jobInfo.setJobDataMap(jobDataMap);
		// The trigger key only exists once triggerJob returns, so storing it comes after
		// scheduling.
		TriggerDetail triggerJob = schedulerProxy.triggerJob(jobInfo);
		processService.updateDetails(ftpProcessId, ftpOrbitProcess);
		processService.updateTriggerKey(ftpProcessId, triggerJob.getTriggerKey());
	}

	/**
	 * Queues a SendEmailJob for one row: COL2 to COL5 give from, to, cc and bcc, COL6 an optional
	 * subject and COL7 the body. The finished OrbitProcess is also set as the details of the
	 * caller's deliveryProcess.
	 */
	private void processEmailDelivery(String reportName, String fileName, String outputFilePath, SortedMap<String, Object> emailDataMap, String linkUrl, DeliveryPlan deliveryPlan,
			com.mivirel.reporting.domain.Process deliveryProcess, boolean isZipOuput) {
		String fromEmailId = emailDataMap.get("COL2") != null ? "" + emailDataMap.get("COL2") : null;
		String toEmailId = emailDataMap.get("COL3") != null ? "" + emailDataMap.get("COL3") : null;
		String ccEmailId = emailDataMap.get("COL4") != null ? "" + emailDataMap.get("COL4") : null;
		String bccEmailId = emailDataMap.get("COL5") != null ? "" + emailDataMap.get("COL5") : null;
		// Default subject, kept unless COL6 holds a non-blank value, e.g. report Sales gives
		// "Email output(Sales) with Attachment".
		String emailSubject = "Email output(" + reportName + ") with Attachment";

		// The column's datatype comes from the query model selection at index 6. A DATE or
		// DATETIME column holding a Number is read as epoch milliseconds and formatted with the
		// default date preference, and any other String or Number is used as text, e.g. "Monthly"
		// becomes the subject while "  " keeps the default. With a null deliveryPlan no datatype
		// is found and the text branch applies.
		if (emailDataMap.get("COL6") instanceof String || emailDataMap.get("COL6") instanceof Number) {
			String dataType = null;
			if (deliveryPlan != null) {
				Map<String, Object> properties = deliveryPlan.getChildProperties();
				ClientQueryModel queryModel = (ClientQueryModel) properties.get("QUERY_MODEL");
				List<ClientSelection> selections = queryModel.getSelections();
				ClientSelection selection = selections.get(6);
				if (selection != null) {
					dataType = (String) selection.getProperties().get("datatype");
				}
			}
			if (StringUtils.isNotEmpty(dataType) && ("DATE".equals(dataType) || "DATETIME".equals(dataType)) && emailDataMap.get("COL6") instanceof Number) {
				Number date = (Number) emailDataMap.get("COL6");
				emailSubject = StringUtils.isNotBlank(emailDataMap.get("COL6").toString()) ? ("" + OrbitPreferences.getDefaultDateString(new Date(date.longValue()))) : emailSubject;
			} else {
				emailSubject = StringUtils.isNotBlank(emailDataMap.get("COL6").toString()) ? ("" + emailDataMap.get("COL6").toString()) : emailSubject;
			}
		}

		String emailBody = emailDataMap.get("COL7") != null ? "" + emailDataMap.get("COL7") : null;

		String attachmentPath = outputFilePath;
		// A non-blank link sends the file by reference: the attachment path is cleared, and the
		// attachtype token carries the link HTML with fileName as its text. Otherwise the token
		// asks the reader to see the attachment.
		if (StringUtils.isNotBlank(linkUrl)) {
			attachmentPath = null;
			logger.debug("Link Url=>{}", linkUrl);
		}

		String isLinkRef = "Click here to download file&nbsp;<a href=\"" + linkUrl + "\">" + fileName + "</a>";
		String emailTemplate = "email_templates/email_bursting.html";

		Map<String, String> tokens = new HashMap<>();
		tokens.put("title", emailSubject);
		tokens.put("name", "Recipient");
		tokens.put("attachtype", StringUtils.isNotBlank(linkUrl) ? isLinkRef : "Please find the attachment.");
		tokens.put("emailBody", (emailBody != null ? emailBody : ""));
		tokens.put("emailSubject", emailSubject);
		// fromText is only put for a non-blank COL2, so otherwise the token is absent rather than
		// empty.
		if (StringUtils.isNotBlank(fromEmailId)) {
			tokens.put("fromText", fromEmailId);
		}

		Long processId = deliveryProcess.getId();

		User loggedInUser = SecurityUtils.loggedInUser();
		OrbitProcess orbitProcess = new OrbitProcess();
		orbitProcess.setUserId(loggedInUser.getId());
		orbitProcess.setTenantId(SecurityUtils.getUserTenant().getId());
		orbitProcess.setJobName("Email Bursting Delivery Job");
		orbitProcess.setJobClass("com.mivirel.reporting.job.SendEmailJob");
		JobDataMap jobDataMap = new JobDataMap();
		jobDataMap.put("toEmail", toEmailId);
		jobDataMap.put("ccEmail", ccEmailId);
		jobDataMap.put("bccEmail", bccEmailId);
		jobDataMap.put("processId", processId);
		jobDataMap.put("emailJobId", processId);
		jobDataMap.put("attachmentPath", attachmentPath);
		jobDataMap.put("emailTemplate", emailTemplate);
		jobDataMap.put("NO_SECURITY", true);
		jobDataMap.put("NO_NOTIFICATION", true);
		jobDataMap.put("outputType", deliveryProcess.getOutputType());
		jobDataMap.put("tokens", tokens);
		jobDataMap.put("attachmentPath", attachmentPath);
		jobDataMap.put("inline", Boolean.FALSE);
		jobDataMap.put("zipOutput", isZipOuput);
		orbitProcess.setDataMap(jobDataMap);
		// Mutates the caller's Process object, so after this method it carries the email job
		// details.
		deliveryProcess.setDetails(orbitProcess);
		JobInfo jobInfo = new JobInfo(processId, processId + "", loggedInUser.getLogin(), loggedInUser.getTenant().getId() + "", orbitProcess, "com.mivirel.reporting.job.SendEmailJob");
		jobInfo.setJobDataMap(jobDataMap);
		TriggerDetail triggerJob = schedulerProxy.triggerJob(jobInfo);
		processService.updateDetails(processId, orbitProcess);
		processService.updateTriggerKey(processId, triggerJob.getTriggerKey());
		logger.debug("Mail job created successfully, file {}", outputFilePath);
	}

	/**
	 * Writes a password-protected copy of sourcePdf and returns its path. A null destination, or
	 * one equal to the source ignoring case, is replaced by name_protected.ext in the source's
	 * directory, so input and output differ; e.g. /out/r.pdf becomes /out/r_protected.pdf. The
	 * lowercased extension decides the route: pdf goes to iText encryption with the user password
	 * also used as owner password, and anything else goes to setOfficeDocsSecurity.
	 */
	public String protectFile(String sourcePdf, String destPdf, String userPassword) throws Exception {
		String fileExtension = null;
		if (sourcePdf == null) {
			logger.error("No source file found to protect : {}", sourcePdf);
			throw new RuntimeException("Please enter owner password");
		}
		if (sourcePdf != null && destPdf == null) {
			destPdf = sourcePdf;
		}

		fileExtension = FilenameUtils.getExtension(sourcePdf).toLowerCase();
		if (sourcePdf.equalsIgnoreCase(destPdf)) {
			destPdf = getRenameFilePath(sourcePdf, null);
			logger.debug("Destination path : {}", destPdf);
		}
		if ("pdf".equals(fileExtension)) {
			return setPdfDocsSecurity(sourcePdf, destPdf, userPassword, null, true);
		}
		return setOfficeDocsSecurity(sourcePdf, destPdf, userPassword);
	}

	/**
	 * Returns destFile when protection succeeds and null when the Excel or Word library throws.
	 * Other extensions get a plain copy at destFile, falling back to returning sourceFile if the
	 * copy fails.
	 */
	private String setOfficeDocsSecurity(String sourceFile, String destFile, String userPassword) {
		try {
			String fileType = FilenameUtils.getExtension(sourceFile);
			if ("xlsx".equalsIgnoreCase(fileType) || "xls".equalsIgnoreCase(fileType) || "docx".equalsIgnoreCase(fileType) || "doc".equalsIgnoreCase(fileType)) {
				try {
					// Excel files are opened as a GrapeCity Workbook and saved with
					// XlsxSaveOptions carrying the password; Word files get the password through
					// the Aspose document's write protection.
					if ("xlsx".equalsIgnoreCase(fileType) || "xls".equalsIgnoreCase(fileType)) {
						logger.debug("{} appying password using grapcity", fileType);
						Workbook workbook = new Workbook();
						workbook.open(sourceFile);
						XlsxSaveOptions options = new XlsxSaveOptions();
						options.setPassword(userPassword);
						workbook.save(destFile, options);
					} else if ("docx".equalsIgnoreCase(fileType) || "doc".equalsIgnoreCase(fileType)) {
						logger.debug("{} appying password using aspose", fileType);
						Document wpd = new Document(sourceFile);
						wpd.getWriteProtection().setPassword(userPassword);
						wpd.save(destFile);
					}
					return destFile;
				} catch (Exception ex) {
					logger.error("Error Occurred while applying Password to File {}, Still to continue we are returning the file without password.", sourceFile);
					logger.error(ex.toString());
					return null;
				}
			} else {
				logger.debug("{} extension is not supported.", fileType);
				try {
					// renameFile copies rather than moves, with overwrite on, so the unprotected
					// source stays in place.
					if (!renameFile(sourceFile, destFile, true)) {
						return sourceFile;
					}
					return destFile;
				} catch (Exception e) {
					logger.error("Error occured while renaming :>{}", e);
					return sourceFile;
				}
			}
		} catch (Exception e) {
			logger.error("got error while creating password to file =>{}", e);
			throw new RuntimeException("got error while creating password to file");
		}
	}

	/**
	 * With encrypt true, reads sourcePdf and writes an encrypted copy to destPdf; with false,
	 * opens it with the owner password and writes it out without encryption. A null owner password
	 * falls back to userPassword, which is the case protectFile uses, and userPassword must be
	 * non-null because its bytes are taken. A BadPasswordException from PdfReader becomes a
	 * RuntimeException.
	 */
	private String setPdfDocsSecurity(String sourcePdf, String destPdf, String userPassword, String OwnerPass, boolean encrypt) throws Exception {
		PdfReader reader = null;
		PdfStamper stamper = null;
		FileOutputStream out = null;
		if (OwnerPass == null) {
			logger.error("No owner password entered, so Userpassword is used as default");
			OwnerPass = userPassword;
		}
		try {

			if (encrypt) {
				reader = new PdfReader(sourcePdf);
				out = new FileOutputStream(destPdf);
				stamper = new PdfStamper(reader, out);
				// allows printing, copying, form fill-in, screen readers and assembly
				int permissions = 3860;
				// AES-128 with unencrypted metadata
				stamper.setEncryption(userPassword.getBytes(), OwnerPass.getBytes(), permissions, 10);
				logger.debug("Pdf file has been protected with password");
			} else {
				reader = new PdfReader(sourcePdf, OwnerPass.getBytes());
				out = new FileOutputStream(destPdf);
				stamper = new PdfStamper(reader, out);
				logger.debug("Pdf file is now Unprotected");
			}
			return destPdf;
		} catch (BadPasswordException e) {
			logger.error("File already encryted");
			throw new RuntimeException("File already encryted");
		} finally {
			// Closing the stamper writes out destPdf. The stream is closed directly only when no
			// stamper was created, e.g. when the PdfStamper constructor threw.
			if (stamper != null) {
				stamper.close();
			} else if (out != null) {
				out.close();
			}
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Builds a path in the same directory: renameTo replaces the base name, otherwise _protected
	 * is appended, e.g. /out/r.pdf gives /out/r_protected.pdf and renameTo final gives
	 * /out/final.pdf. A separator is added only when the parent lacks one.
	 */
	private String getRenameFilePath(String path, String renameTo) {
		File dest = new File(path);
		String filename = dest.getName();
		String name = FilenameUtils.removeExtension(filename);
		String extension = FilenameUtils.getExtension(filename);
		String finalPath = dest.getParent();
		if (!finalPath.endsWith(File.separator))
			finalPath = finalPath.concat(File.separator);
		if (renameTo != null) {
			return finalPath + renameTo + "." + extension;
		}
		return finalPath + name + "_protected." + extension;
	}

	/**
	 * Copies from onto to in 4096-byte chunks and leaves the source file in place. The checks on
	 * source and destination only log; the one that stops the copy is an existing target with
	 * overwrite false, which returns false. A directory target receives a file with the source's
	 * name, and any exception during the copy also returns false.
	 */
	public boolean renameFile(String from, String to, Boolean overwrite) {
		try {

			File fromFile = new File(from);
			File toFile = new File(to);

			if (!fromFile.exists()) {
				logger.error("File not found: =>{}", from);
			}

			if (!fromFile.isFile()) {
				logger.error("Can't copy directories: =>{} ", from);
			}

			if (!fromFile.canRead()) {
				logger.error("Can't read file: =>", from);
			}

			if (toFile.isDirectory()) {
				toFile = new File(toFile, fromFile.getName());
			}

			if (toFile.exists() && !overwrite) {
				logger.error("File already exists.");
				return false;
			} else {
				String parent = toFile.getParent();
				if (parent == null) {
					parent = System.getProperty("user.dir");
				}

				File dir = new File(parent);
				if (!dir.exists()) {
					logger.error("Destination directory does not exist: {}", parent);
				}

				if (dir.isFile()) {
					logger.error("Destination is not a valid directory: {}", parent);
				}

				if (!dir.canWrite()) {
					logger.error("Can't write on destination: {}", parent);
				}
			}

			try (FileInputStream fis = new FileInputStream(fromFile); FileOutputStream fos = new FileOutputStream(toFile);) {
				byte[] buffer = new byte[4096];
				int bytesRead;
				while ((bytesRead = fis.read(buffer)) != -1) {
					fos.write(buffer, 0, bytesRead);
				}
			} catch (Exception ex) {
				logger.error("Error during file write operation ", ex);
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error("Problems when copying file.");
			return false;
		}
	}
}
