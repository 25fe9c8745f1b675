/*
 * Serves files the publisher writes into a configured temporary directory, and starts report
 * generation through the publisher proxy. The GET download checks the requested name, appends it
 * to the temporary directory and streams the file, shown inline for "pdf" and sent as an
 * attachment otherwise. The Ext Direct method only asks the proxy for a report and returns its
 * string result. The POST endpoint makes a unique temporary file name and lets the proxy write the
 * report, under that name or under one the proxy returns. It then streams that file back, along
 * with headers that carry its name and full path.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;

import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.publisher.exception.OrbitPublisherException;
import com.mivirel.reporting.publisher.util.PublisherUtil;
import com.mivirel.reporting.remote.services.PublisherProxy;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.exception.NoHTMLScriptAllowedException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@Controller("PublisherReportController")
public class PublisherReportController extends AbstractController {

	@Autowired
	private ReportingProperties reportingProperties;

	private static final Logger logger = LoggerFactory.getLogger(PublisherReportController.class);

	@Autowired
	private PublisherProxy publisherProxy;

	@GetMapping("/web/**/get-publisher-report")
	public void downloadPublisherReport(@RequestParam("fileName") String fileName, @RequestParam("outputType") String outputType, HttpServletResponse response) {
		if (!isRelativeToTemporaryDirectory(fileName)) {
			logger.error("Invalid report file name '{}'", fileName);
			throw new RuntimeException("Invalid report file name");
		}
		// Plain concatenation, so the configured directory must end with a separator:
		// "/tmp/reports/" + "a.pdf" gives "/tmp/reports/a.pdf", but "/tmp/reports" would give
		// "/tmp/reportsa.pdf".
		String filePath = reportingProperties.getTemporaryFilesDirectory() + fileName;
		InputStream is = null;
		try {
			FileNameMap fileNameMap = URLConnection.getFileNameMap();
			logger.debug("File path=>{}",filePath);

			is = new FileInputStream(filePath);

			// PDFs are shown in the browser, everything else is downloaded
			if("pdf".equals(outputType)) {
				// The type is looked up from the file name's extension in the JDK's file-name map;
				// this branch sets it without the blank check made in the other branch.
				String mimeType = fileNameMap.getContentTypeFor(fileName);
				response.setContentType(mimeType);
				response.setHeader("Content-Disposition", "inline; filename=\"" + fileName + "\"");	
			}else {
				String mimeType = fileNameMap.getContentTypeFor(fileName);
				// An unknown extension yields null, so the download falls back to the generic
				// binary type.
				if (StringUtils.isNotBlank(mimeType)) {
					response.setContentType(mimeType);
				} else {
					mimeType = "application/octet-stream";
					response.setContentType(mimeType);
				}
				response.setHeader("Content-Disposition", "attachment" + "; filename=\"" + fileName + "\"");
				logger.debug("Download Publisher Report with mine-type as {} ", mimeType);
			}

			// Headers are set before copying, because they cannot change once the body has started
			// to be written.
			IOUtils.copy(is, response.getOutputStream());

			response.flushBuffer();
		} catch (FileNotFoundException ex) {
			logger.error("File not found at " + filePath
					+ ", Please make sure temporaryFilesDirectory property is configured correctly in application.properties", ex);
			throw new RuntimeException("File not found at " + filePath
					+ ", Please make sure temporaryFilesDirectory property is configured correctly in application.properties");
		} catch (IOException ex) {
			logger.error("Error writing file to output stream. Filename was '{}'", fileName, ex);
			throw new RuntimeException("Error writing file to output stream");
		} finally {
			// Runs on every exit path; if opening the file failed, "is" is still null and
			// closeQuietly does nothing.
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * True only for a relative path with no ".." element, so the joined path cannot start outside
	 * the temporary directory. For example, "sub/a.pdf" gives true, while "../a.pdf" and "/etc/x"
	 * give false. getRoot also catches names that have a root but are not absolute, such as "C:x"
	 * on Windows. Strings that Paths.get rejects count as invalid.
	 */
	private static boolean isRelativeToTemporaryDirectory(String fileName) {
		try {
			Path path = Paths.get(fileName);
			if (path.isAbsolute() || path.getRoot() != null) {
				return false;
			}
			for (Path part : path) {
				if ("..".equals(part.toString())) {
					return false;
				}
			}
			return true;
		} catch (InvalidPathException ex) {
			return false;
		}
	}
	
	@ExtDirectMethod
	public String runPublisherReport(ClientQueryModel clientQueryModel, String reportName, Long templateId, String outputType) throws IOException, DataSourceConnectionFailedException {
		String response = null;
		
		// The reportName argument is used only when the model carries no name of its own.
		if(StringUtils.isEmpty(clientQueryModel.getReportName())) {
			clientQueryModel.setReportName(reportName);
		}
		
		try {
			// With no output path and no stream, the proxy's string result is handed back to the
			// caller unchanged.
			response = publisherProxy.generatePublisherReport(clientQueryModel, null, templateId, outputType, null, null);
		} catch (OrbitPublisherException e) {
			logger.error("There is an error during publish report generation", e);
			throw new RuntimeException("There is an error during publish report generation");
		}
		
		return response;
	}

	@PostMapping("/web/secure/runPublisherReport")
	public void runPublisherReport(@Valid @RequestBody ClientQueryModel clientQueryModel, BindingResult bindingResult, @RequestParam("templateId") Long templateId, @RequestParam("outputType") String outputType,
			HttpServletResponse response) throws IOException, DataSourceConnectionFailedException, NoHTMLScriptAllowedException {
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}
		InputStream is = null;
		String fileOutputPath = null;
		String fileName = null;
		String afileName = null;
		try {
			// outputType becomes the extension, for example "temp_12345.pdf". The check below
			// rejects values such as "x/../y", which would put a ".." element into the name.
			fileName = "temp_" + PublisherUtil.generateUniqueNumericId() + "." + outputType;
			if (!isRelativeToTemporaryDirectory(fileName)) {
				logger.error("Invalid report output type '{}'", outputType);
				throw new RuntimeException("Invalid report output type");
			}

			fileOutputPath = reportingProperties.getTemporaryFilesDirectory() + fileName;

			// The proxy gets both the target path and the response stream; its string result
			// decides which file is read back below.
			afileName = publisherProxy.generatePublisherReport(clientQueryModel, null, templateId, outputType, fileOutputPath, response.getOutputStream());

			// the publisher may return the name of the file it actually wrote
			if (afileName != null && !afileName.equals("success")) {
				// Rebuilding the path together with the name keeps the file opened below and the
				// response headers pointing at the same file.
				fileName = afileName;
				fileOutputPath = reportingProperties.getTemporaryFilesDirectory() + fileName;
			}
			logger.debug("Generated file path {} ", fileOutputPath);
			is = new FileInputStream(fileOutputPath);

			FileNameMap fileNameMap = URLConnection.getFileNameMap();
			// The type comes from the possibly replaced name, so its extension can differ from
			// outputType.
			String mimeType = fileNameMap.getContentTypeFor(fileName);
			response.setContentType(mimeType);

			response.setHeader("Content-Disposition", "attachment" + "; filename=\"" + fileName + "\"");
			// These extra headers give the client the file's name and server path, which it can
			// then pass to the GET download.
			response.setHeader("fileName", fileName);
			response.setHeader("filePath", fileOutputPath);
			IOUtils.copy(is, response.getOutputStream());
			response.flushBuffer();
		} catch (OrbitPublisherException e) {
			// Publisher failures are wrapped unchecked, and only the generic message reaches the
			// caller.
			logger.error("There is an error during publish report generation", e);
			throw new RuntimeException("There is an error during publish report generation");
		} catch (FileNotFoundException ex) {
			logger.error("File not found at " + fileOutputPath
					+ ", Please make sure temporaryFilesDirectory property is configured correctly in application.properties", ex);
			throw new RuntimeException("File not found at " + fileOutputPath
					+ ", Please make sure temporaryFilesDirectory property is configured correctly in application.properties");
		} catch (IOException ex) {
			logger.error("Error writing file to output stream. Filename was '{}'", fileName, ex);
			throw new RuntimeException("Error writing file to output stream");
		} finally {
			// Closes the report file on every path, including after an error in the proxy call or
			// while copying.
			IOUtils.closeQuietly(is);
		}
	}

}
