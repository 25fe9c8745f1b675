/*
 * Exposes publisher-node endpoints under "/web/secure/publisher", with cross-origin requests
 * allowed. One endpoint starts report generation for a run id through the REST server service.
 * Another returns the node's log file as raw bytes, and a third builds a status object from
 * version data and configured properties. The log file name comes from the "logging.file.name"
 * property and is shared by the log download and the status response.
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.dto.OrbitNodeStatusDTO;
import com.mivirel.reporting.remote.services.NodeNameType;
import com.mivirel.reporting.remote.services.NodeStatusType;
import com.mivirel.reporting.services.OrbitRestServerService;
import com.mivirel.reporting.services.diagnostics.NodeInfo;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.exception.NoHTMLScriptAllowedException;
import com.mivirel.reporting.web.util.VersionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping(value = "/web/secure/publisher")
public class PublisherRestController {
	
	private static final Logger logger = LoggerFactory.getLogger(PublisherRestController.class);
	@Autowired
	private OrbitRestServerService orbitRestServerService;
	@Autowired
	private ReportingProperties reportingProperties;
	@Autowired
	private VersionUtil versionUtil;
	@Value("${logging.file.name}")
	private String logFileName;
	
	/**
	 * The request body is a bare Long run id. If binding recorded errors, the request is refused;
	 * otherwise the service's string result is returned as the response body.
	 */
	@PostMapping(value = "/generate-report")
	public String generateReport(@Valid @RequestBody Long runId, HttpServletRequest request, HttpServletResponse response, BindingResult bindingResult) throws Exception {
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		logger.debug("Entered into PublisherRestController --> generateReport() method..");
		return orbitRestServerService.generatePublisherReport(runId);
	}
	
	@GetMapping(value = "/get-node-log", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
	@ResponseBody
	public byte[] getNodeLogFile() throws IOException {
		// The log location is joined to the file name by plain concatenation, so it needs a
		// trailing separator.
		File file = new File(reportingProperties.getOrbLogLocation() + logFileName);
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            // The whole log is read into memory and returned as one byte array; the stream is
            // closed by try-with-resources.
            return IOUtils.toByteArray(fileInputStream);
        }
	}
	
	@GetMapping(value = "/get-status")
	@ResponseBody
	public OrbitNodeStatusDTO getNodeStatus() throws IOException {
		// The status is always RUNNING, since answering this request is itself the only check
		// made. The other fields copy version data and configured values.
		OrbitNodeStatusDTO status = new OrbitNodeStatusDTO(NodeNameType.PUBLISHER);
		status.setProperties(versionUtil.getProductVersion());
		status.setLogFileName(logFileName);
		status.setNodeUrl(reportingProperties.getPublisherUrl());
		status.setStatus(NodeStatusType.RUNNING);
		status.setInfo(new NodeInfo());
		
		return status;
	}
	
}
