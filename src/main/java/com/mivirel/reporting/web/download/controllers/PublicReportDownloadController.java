/*
 * Public report download endpoints: GET and POST on the same path both pass every request
 * parameter to the shared token-checked report flow and return the generated file as a stream.
 * Binding with @RequestParam on a Map collects query-string values and, for POST, form fields
 * alike, so both verbs accept the same inputs and behave identically.
 */
package com.mivirel.reporting.web.download.controllers;

import java.io.IOException;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequestMapping(value = "/web/public")
public class PublicReportDownloadController extends AbstractDownloadFileController {

	@GetMapping(value = "/download")
	public ResponseEntity<StreamingResponseBody> getFileAsResponseStream(@RequestParam Map<String, String> requestParams) throws IOException {
		return getFileAsResponse(requestParams);
	}

	@PostMapping(value = "/download")
	public ResponseEntity<StreamingResponseBody> getFileAsResponseStreamData(@RequestParam Map<String, String> requestParams) throws IOException {

		return getFileAsResponse(requestParams);

	}

}
