package com.mivirel.reporting.remote.services;

import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.OrbitNodeStatusDTO;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.publisher.exception.OrbitPublisherException;
import com.mivirel.reporting.publisher.service.YargPublisherService;
import com.mivirel.reporting.publisher.util.PublisherUtil;
import com.mivirel.reporting.remote.util.PublisherReportUtils;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.security.token.auth.JotAuthTokenProvider;
import com.mivirel.reporting.services.OrbitRestServerService;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.util.DateUtils;

import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Single entry point for publisher operations, as SchedulerProxy is for the scheduler. When
 * orbit.publisher-node.url is set, each call goes over REST to the publisher node's
 * /web/secure/publisher endpoints (PublisherRestController); otherwise it runs on the publisher
 * services of this process.
 */
@Service
public class PublisherProxy {

	private static final String LOG_SEPERATOR = "] => ";
	private static final String REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY = "Remote call to {} returned status {} and body  {}";
	private static final String REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE = "Remote call to {} is successful, returning response.";
	private static final Logger logger = LoggerFactory.getLogger(PublisherProxy.class);

	@Autowired
	private PublisherReportUtils publisherReportUtils;

	@Autowired
	private YargPublisherService yargPublisherService;

	/**
	 * Lazy, because OrbitRestServerService itself uses this proxy.
	 */
	@Lazy
	@Autowired
	private OrbitRestServerService orbitRestServerService;

	@Autowired
	private RestTemplate restTemplate;

	@Autowired
	private ReportingProperties reportingProperties;

	@Autowired
	private JotAuthTokenProvider authTokenProvider;

	/**
	 * Generates a publisher report. With a process id the report is written for that process and
	 * null is returned. Without one, the report is written to outputFilePath and "success" is
	 * returned, or, with no path, to the temporary files directory and its file name is returned.
	 */
	public String generatePublisherReport(ClientQueryModel clientQueryModel, Long processId, Long templateId, String outputType,
			String outputFilePath, OutputStream outputStream) throws OrbitPublisherException {
		String endPoint = "/generate-report";
		if (isPublisherSeperated()) {
			try {
				// The run is stored in the shared metadata database, and only its id travels to
				// the publisher node.
				Long runId = orbitRestServerService.getRunId(clientQueryModel, processId, templateId, outputType, outputFilePath);
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				HttpEntity<Long> request = new HttpEntity<>(runId, headers);
				ResponseEntity<String> response = restTemplate.exchange(wsUrl, HttpMethod.POST, request, String.class, new Object[] { "" });

				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}

				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();

			} catch (Exception e) {
				throw new OrbitPublisherException(e.getMessage(), e);
			}
		}

		if (processId != null || outputFilePath == null) {
			return publisherReportUtils.generateReport(processId, clientQueryModel, templateId, outputType, outputFilePath);
		}
		try {
			yargPublisherService.ProcessReport(Long.valueOf(PublisherUtil.generateUniqueNumericId()), clientQueryModel, templateId,
					outputType, outputFilePath, outputStream);
			return "success";
		} catch (Exception e) {
			throw new OrbitPublisherException(e.getMessage(), e);
		}
	}

	/*
	 * check if the publisher runs in a separated node
	 */
	public boolean isPublisherSeperated() {
		return StringUtils.isNotEmpty(reportingProperties.getPublisherUrl());
	}

	/*
	 * get node status
	 */
	public OrbitNodeStatusDTO getNodeStatus() {
		String endPoint = "/get-status";
		if (isPublisherSeperated()) {
			try {
				String wsUrl = getRestUrl(endPoint);
				HttpHeaders headers = getHeadders();
				headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
				HttpEntity<String> entity = new HttpEntity<>(headers);
				ResponseEntity<OrbitNodeStatusDTO> response = restTemplate.exchange(wsUrl, HttpMethod.GET, entity, OrbitNodeStatusDTO.class, new Object[] { "" });

				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}

				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();

			} catch (Exception e) {
				// A failed status call is reported as the publisher node being STOPPED.
				logger.error("Remote call to " + endPoint + " falied...", e);
				return new OrbitNodeStatusDTO(NodeNameType.PUBLISHER, NodeStatusType.STOPPED);
			}
		}

		// Without a separate publisher node this process publishes, so it reports the web node.
		return new OrbitNodeStatusDTO(NodeNameType.WEB, NodeStatusType.RUNNING);
	}

	/*
	 * get content of the publisher node's log file; null when the publisher is not separated
	 */
	public byte[] getNodeLogFile() {
		String endPoint = "/get-node-log";
		if (isPublisherSeperated()) {
			try {
				String wsUrl = getRestUrl(endPoint);
				synchronized (restTemplate) {
					if (restTemplate.getMessageConverters().stream().noneMatch(ByteArrayHttpMessageConverter.class::isInstance)) {
						restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
					}
				}
				HttpHeaders headers = getHeadders();
				headers.setAccept(Arrays.asList(MediaType.APPLICATION_OCTET_STREAM));
				HttpEntity<String> entity = new HttpEntity<>(headers);
				ResponseEntity<byte[]> response = restTemplate.exchange(wsUrl, HttpMethod.GET, entity, byte[].class, new Object[] { "" });

				if (response.getStatusCode() != HttpStatus.OK) {
					logger.error(REMOTE_CALL_TO_RETURNED_STATUS_AND_BODY, endPoint, response.getStatusCode(), response.getBody());
					throw new IllegalStateException("[" + response.getStatusCode().getReasonPhrase() + LOG_SEPERATOR + response.getBody());
				}

				logger.debug(REMOTE_CALL_TO_IS_SUCCESSFUL_RETURNING_RESPONSE, endPoint);
				return response.getBody();

			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}

		//AS NOT SUPPORTED ON LOCAL NODE
		return null;
	}

	private String getRestUrl(String endPoint) {
		String publisherUrl = reportingProperties.getPublisherUrl();
		if (publisherUrl.endsWith("/")) {
			publisherUrl = publisherUrl.replaceAll("/$", "");
		}
		String wsUrl = publisherUrl + "/web/secure/publisher" + endPoint;
		logger.debug("Publisher URL : {}", wsUrl);
		return wsUrl;
	}

	/**
	 * Every forwarded call needs a logged-in user, whose login gets a fresh bearer token.
	 */
	private HttpHeaders getHeadders() {
		User loggedInUser = SecurityUtils.loggedInUser();
		if (loggedInUser == null) {
			logger.warn("######--USER_CONTEXT_MISSING--#######");
			throw new IllegalStateException("######--USER_CONTEXT_MISSING--#######");
		}

		HttpHeaders headers = new HttpHeaders();
		headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + authTokenProvider.generateToken(
				loggedInUser.getLogin(), DateUtils.getDateAfterOneHour()));
		headers.setContentType(MediaType.APPLICATION_JSON);
		return headers;
	}
}
