/*
 * Sends a diagnostics bundle to the client. The diagnostics service builds a file and returns its
 * path, which is opened and copied into the response as a binary attachment named after the file.
 * A missing file gives a text/plain attachment named "fileNotFound" with no body. Any other
 * failure sets status 204, and neither case is rethrown.
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.services.diagnostics.DiagnosticsService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/web/secure")
public class SupportController {

    private final Logger log = LoggerFactory.getLogger(SupportController.class);

    @Autowired
    private DiagnosticsService diagnosticsService;

    @GetMapping(value = "/diagnostics")
    public void monitoringViewLogDownload(HttpServletResponse response) throws IOException {
	log.info("View Log download start");
	String filePath = diagnosticsService.generateDiagnostics();
	File file = new File(filePath);
	// try-with-resources closes the file stream after the copy, whether the copy completes or
	// throws.
	try (FileInputStream fileInputStream = new FileInputStream(file)) {
	    response.setContentType("application/octet-stream");
	    response.setHeader("Content-Disposition", "attachment;filename=" + file.getName());
	    IOUtils.copy(fileInputStream, response.getOutputStream());
	} catch (FileNotFoundException fileNotFound) {
	    response.setContentType("text/plain");
	    response.setHeader("Content-Disposition", "attachment;filename=" + "fileNotFound");
	    log.error("FileNotFoundException in MonitoringFileDownload", fileNotFound);
	} catch (Exception ex) {
	    // Headers set before the failure are not cleared, and any bytes already copied may have
	    // been committed before the status change.
	    response.setStatus(HttpServletResponse.SC_NO_CONTENT); // SC_NO_CONTENT = 204
	    log.error("exception in MonitoringViewLogDownload", ex);
	}
	log.info("View Log download completed");
    }
}
