/*
 * Serves one fixed file, "large.pdf" in the configured temporary files directory, at a public GET
 * endpoint as a streamed attachment under a fixed download name. The file is opened when the
 * request arrives, so a missing file surfaces as an IOException from the handler. Its bytes are
 * copied in 1024-byte chunks only when Spring writes the response body, and the stream is closed
 * once copying ends or fails.
 */
package com.mivirel.reporting.web.download.controllers;

import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.controllers.AbstractController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequestMapping(value = "/rest/public/file")
public class FileResponseStreamDownloadController extends AbstractController {

	private static final Logger LOGGER = LoggerFactory.getLogger(FileResponseStreamDownloadController.class);

	@Autowired
	private ReportingProperties reportingProperties;

	@GetMapping(value = "/stream")
	public ResponseEntity<StreamingResponseBody> getFileAsResponseStream() throws IOException {
		LOGGER.info("Request recieved in async file response stream downloader");
		// The name is appended directly, so the configured directory must end with a path
		// separator.
		File file = new File(reportingProperties.getTemporaryFilesDirectory() + "large.pdf");
		InputStream inputStream = new FileInputStream(file);

		// the stream is closed by the response body once it has been written
		final StreamingResponseBody responseBody = outputStream -> {
			int numberOfBytesToWrite;
			byte[] data = new byte[1024];
			try {
				// read returns the count actually filled, and only that many bytes are written, so
				// a short final chunk is sent without padding.
				while ((numberOfBytesToWrite = inputStream.read(data, 0, data.length)) != -1) {
					LOGGER.debug("Writing the file [{}] using async response stream. Writing the bytes [{}] to the stream",
							file.getName(), numberOfBytesToWrite);
					outputStream.write(data, 0, numberOfBytesToWrite);
				}
			} finally {
				inputStream.close();
				LOGGER.info("Inpuststream is closed in file response stream");
			}

		};
		LOGGER.info("Returning the file reponse stream to client");
		// The client sees this fixed name whatever the file on disk is called.
		return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=generic_file_name.pdf")
				.contentType(MediaType.APPLICATION_OCTET_STREAM).body(responseBody);
	}

}
