/*
 * Shared base for report download endpoints: it checks the request's access token, builds a report
 * run request, posts it to a report server and streams back the file whose path the server
 * returns. An unknown or expired token instead gets a timestamped error text file, which is
 * written to the log location and streamed as an attachment. getFileAsResponseStream wraps any
 * file in a lazily written streaming body. getFileAsResponse is the full flow that subclasses call
 * from their mapped handlers. Whether private or public report data is used depends on the token's
 * security flag, through lookups inherited from the parent view controller.
 */
package com.mivirel.reporting.web.download.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.dto.RunReportRequestVO;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.controllers.AbstractReportViewController;
import com.mivirel.reporting.web.reporting.ReportAccessTypeData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public abstract class AbstractDownloadFileController extends AbstractReportViewController {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDownloadFileController.class);

	@Autowired
	private ReportingProperties reportingProperties;

	@Autowired
	private RestTemplate restTemplate;

	@Autowired
	private UserService userService;

	@Autowired
	private ObjectMapper objectMapper;

	/**
	 * The file is opened right away, so a missing file fails here, before any response is built;
	 * the bytes are read only later, when Spring writes the body.
	 */
	protected ResponseEntity<StreamingResponseBody> getFileAsResponseStream(File file) throws FileNotFoundException {

		try {
			InputStream inputStream = new FileInputStream(file);

			// the stream is read and closed later, when the response body is written
			final StreamingResponseBody responseBody = outputStream -> {
				try {
					int numberOfBytesToWrite;
					// Copies in 1024-byte chunks; for example, a 2500-byte file gives writes of
					// 1024, 1024 and 452 bytes before read returns -1.
					byte[] data = new byte[1024];
					while ((numberOfBytesToWrite = inputStream.read(data, 0, data.length)) != -1) {
						LOGGER.debug("Writing the file [{}] using async response stream. Writing the bytes [{}] to the stream",
								file.getName(), numberOfBytesToWrite);
						outputStream.write(data, 0, numberOfBytesToWrite);
					}
				} finally {
					// Closing in finally releases the file handle even when writing to the client
					// throws partway through.
					inputStream.close();
				}
				LOGGER.info("Inpuststream is closed in file response stream");

			};
			LOGGER.info("Returning the file reponse stream to client");
			return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + file.getName())
					.contentType(MediaType.APPLICATION_OCTET_STREAM).body(responseBody);

		} catch (IOException ex) {
			// FileInputStream signals a missing file with an IOException subtype, which is caught
			// here and rethrown as a FileNotFoundException carrying the same message.
			throw new FileNotFoundException(ex.getMessage());
		}
	}

	protected ResponseEntity<StreamingResponseBody> getFileAsResponse(@RequestParam Map<String, String> requestParams)
			throws FileNotFoundException {
		// The name is appended directly to the configured location, as "error<millis>.txt", so the
		// location must end with a path separator. The filePath variable is later reused for the
		// server's result.
		String filePath = reportingProperties.getOrbLogLocation() + "error" + System.currentTimeMillis() + ".txt";
		File errorFile = new File(filePath);
		LOGGER.info("Request recieved in async file response stream downloader");
		String token = requestParams.get("token");

		AccessToken reportToken = userService.findToken(token);
		// A failed lookup (null) and an expired token both take the error path; the null test must
		// come first so isExpired is never called on null.
		if (reportToken == null || true == reportToken.isExpired()) {
			String message = "Token is expired, please try with active token" + token + "\n";
			// Try-with-resources flushes and closes the writer before the file is reopened for
			// streaming.
			try (FileWriter fw = new FileWriter(errorFile); BufferedWriter bw = new BufferedWriter(fw);) {
				bw.write(message);
			} catch (Exception e) {
				// the error file could not be written; send the message directly instead
				LOGGER.error("Unable to write the error file {}", filePath, e);
				// The fallback sends the same message as UTF-8 bytes under the error file's name,
				// so the client still receives a download.
				return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + errorFile.getName())
						.contentType(MediaType.APPLICATION_OCTET_STREAM).body(outputStream -> outputStream.write(message.getBytes(StandardCharsets.UTF_8)));
			}
			LOGGER.error("Token is expired : {}, please try with active token", token);
			// The error reaches the client as an ordinary 200 attachment, not as an HTTP error
			// status.
			return getFileAsResponseStream(errorFile);
		}

		ReportAccessTypeData reportAccessTypeData = null;

		// The token's security flag decides which inherited lookup supplies the report token, the
		// external parameters and the auth token used below.
		if (reportToken.isSecurity()) {
			reportAccessTypeData = getPrivateReportData(requestParams);
		} else {
			reportAccessTypeData = getPublicReportData(requestParams);
		}
		// These values are copied as given; a missing parameter leaves the field null on the
		// request.
		String outputType = requestParams.get("outputType");
		String tempalteId = requestParams.get("tempalteId");

		RunReportRequestVO vo = new RunReportRequestVO();

		vo.setToken(reportAccessTypeData.getToken());
		vo.setOutputType(outputType);
		vo.setTempalteId(tempalteId);

		String reportParams = reportAccessTypeData.getExternalReportParams();
		// External parameters are optional JSON text: blank text skips parsing, and malformed JSON
		// becomes an IllegalArgumentException.
		if (StringUtils.isNotBlank(reportParams)) {
			Map<String, Object> map = null;
			try {
				map = objectMapper.readValue(reportAccessTypeData.getExternalReportParams(), Map.class);
				vo.setParameters(map);
			} catch (JsonMappingException e) {
				LOGGER.error("message", e);
				throw new IllegalArgumentException("Invalid external report parameters", e);
			} catch (JsonProcessingException e) {
				LOGGER.error("message", e);
				throw new IllegalArgumentException("Invalid external report parameters", e);
			}
		}

		String serverPath = null;
		String scheduleServerPath = reportingProperties.getSchedulerUrl();
		// A non-blank scheduler URL overrides the base URL; either way the fixed analysis-report
		// path is appended.
		if (StringUtils.isNotBlank(scheduleServerPath)) {
			serverPath = scheduleServerPath;
		} else {
			serverPath = reportingProperties.getBaseURL();
		}
		serverPath = serverPath + "/rest/secure/analysis-report";
		String jotToken = reportAccessTypeData.getJotAuthToken();
		try {
			HttpHeaders headers = new HttpHeaders();
			headers.set("Authorization", "Bearer " + jotToken);

			HttpEntity<RunReportRequestVO> entity = new HttpEntity<>(vo, headers);

			// The response body is taken as a file path and opened in this process, so the
			// returned path must be readable from here.
			filePath = restTemplate.postForObject(serverPath, entity, String.class);

		} catch (Exception ex) {
			// Any failure of the call, including an HTTP error status raised by RestTemplate,
			// becomes an IllegalStateException, and no file is streamed.
			LOGGER.error(ex.getMessage());
			throw new IllegalStateException("Report generation failed: " + ex.getMessage(), ex);
		}

		File file = new File(filePath);

		return getFileAsResponseStream(file);
	}
}
