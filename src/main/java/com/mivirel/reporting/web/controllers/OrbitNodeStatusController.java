/*
 * Node monitoring for users with the NODES authority: it lists node status through
 * OrbitRestServerService and serves the log file of the web, scheduler or publisher node as a
 * download. The web log is read from local disk. The scheduler and publisher logs, with their file
 * names, are fetched through their proxies. After a log has been written to the response, an audit
 * event for that node type is registered. Failures are logged and turned into a 500 status when
 * the response has not yet been committed.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.dto.OrbitNodeStatusDTO;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.OrbitNodeStatusTranslator;
import com.mivirel.reporting.remote.services.NodeNameType;
import com.mivirel.reporting.remote.services.PublisherProxy;
import com.mivirel.reporting.schedule.service.SchedulerProxy;
import com.mivirel.reporting.services.OrbitRestServerService;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The Class OrbitNodeStatusController.
 */

@Controller("OrbitLogController")
public class OrbitNodeStatusController extends AbstractController {

	private static final Logger logger = LoggerFactory.getLogger(OrbitNodeStatusController.class);

	@Autowired
	private OrbitRestServerService orbitRestServerService;

	@Autowired
	private PublisherProxy publisherProxy;

	@Autowired
	private SchedulerProxy schedulerProxy;

	@Autowired
	private ReportingProperties reportingProperties;

	/**
	 * Name of the web node's log file, trimmed and appended directly to the configured log
	 * location, so that location must end with a path separator.
	 */
	@Value("${logging.file.name}")
	private String logFileName;

	@Autowired
	private EventRegister<AuditEvent> auditEventRegister;

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).NODES)")
	public ExtDirectStoreResult<OrbitNodeStatusDTO> getNodeStatusDetails() {
		return new ExtDirectStoreResult<>(orbitRestServerService.getNodeStatusDetails());
	}

	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).NODES)")
	@PostMapping("/web/secure/orbitLogDownload")
	public void logDownload(@RequestParam(value = "nodeType", required = true) NodeNameType nodeType, HttpServletResponse response) throws IOException {

		logger.debug("View Log download start");
		byte[] logFileBytes = null;
		// Starts as the web log name; the scheduler and publisher branches replace it with the
		// remote node's own log file name.
		String fileName = logFileName;
		ByteArrayInputStream byteInputStream = null;
		try {
			// Stays null in the default branch, so no audit event is registered there.
			EventContext context = null;

			switch (nodeType) {

				case WEB:
					final File file = new File(reportingProperties.getOrbLogLocation() + StringUtils.trim(fileName));
					// The whole file is read into memory, and the stream is closed before the
					// audit context is built.
					try (FileInputStream fileInputStream = new FileInputStream(file)) {
						logFileBytes = IOUtils.toByteArray(fileInputStream);
					}
					context = new OrbitNodeStatusTranslator(AuditActionType.DOWNLOAD_LOG, AuditChangeType.WEB_LOG, "Web log downloaded").getContext();
					break;
				case SCHEDULER:
					context = new OrbitNodeStatusTranslator(AuditActionType.DOWNLOAD_LOG, AuditChangeType.SCHEDULER_LOG, "Scheduler Log Downloaded").getContext();
					// Two separate proxy calls: node status supplies the file name, and a second
					// call supplies the file bytes.
					fileName = schedulerProxy.getNodeStatus().getLogFileName();
					logFileBytes = schedulerProxy.getNodeLogFile();
					break;
				case PUBLISHER:
					context = new OrbitNodeStatusTranslator(AuditActionType.DOWNLOAD_LOG, AuditChangeType.PUBLISHER_LOG, "Publisher Log Downloaded").getContext();
					fileName = publisherProxy.getNodeStatus().getLogFileName();
					logFileBytes = publisherProxy.getNodeLogFile();
					break;
				// An unrecognised node type leaves logFileBytes null, so the response gets no
				// body, no headers and no audit event.
				default:
					break;
			}
			if (logFileBytes != null) {
				byteInputStream = new ByteArrayInputStream(logFileBytes);
				response.setContentType("application/octet-stream");
				// ".log" is always appended to the file name sent to the browser.
				response.setHeader("Content-Disposition", "attachment;filename=" + fileName + ".log");
				// The audit event is registered only after the copy completes, so a download that
				// fails part way is not audited.
				IOUtils.copy(byteInputStream, response.getOutputStream());
				if (context != null)
				{
				AuditEventBuilder builder = new AuditEventBuilder(context);
				auditEventRegister.register(builder); 
			   }
			}
		} catch (Exception e) {
			logger.error(this + "exception in MonitoringViewLogDownload", e);
			// Once bytes have been flushed the status can no longer change, so such a failure is
			// only logged.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			// Closes the in-memory stream on every path; closeQuietly accepts the null left when
			// no bytes were read.
			IOUtils.closeQuietly(byteInputStream);
		}
		logger.debug("View Log download completed");
	}

}
