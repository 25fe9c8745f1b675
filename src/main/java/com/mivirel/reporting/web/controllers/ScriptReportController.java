/*
 * Handles script-based reports over web requests and Ext Direct. It streams published report files
 * for download, stores uploaded CSV files in the script upload directory under generated names,
 * and passes report run requests to the script report service. File names from clients are reduced
 * to a bare name before being joined to a configured directory, and download headers depend on the
 * requested output type.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;

import com.mivirel.reporting.dto.FileUploadDTO;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.publisher.util.PublisherUtil;
import com.mivirel.reporting.services.ScriptReportService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.exception.NoHTMLScriptAllowedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller("ScriptReportController")
public class ScriptReportController extends AbstractController {

    private static final Logger logger = LoggerFactory.getLogger(ScriptReportController.class);

    @Autowired
    private ScriptReportService scriptReportService;

    @Autowired
    private ReportingProperties reportingProperties;

    /**
     * Streams a file from the publish location. A missing file returns with an empty response and
     * no error status, an I/O failure is logged and rethrown as a RuntimeException, and the input
     * stream is closed in every case.
     */
    @GetMapping("/web/**/get-script-report")
    public void downloadScriptReport(
            @RequestParam("fileName") String fName,
            @RequestParam("outputType") String outputType,
            HttpServletResponse response) throws UnAuthorizedOrbitActionException {
        String fpath = null, mimeType = null;
        InputStream is = null;
        String fileName = null;

        try {
            FileNameMap fileNameMap = URLConnection.getFileNameMap();
            // Names containing a forward slash are refused outright with
            // UnAuthorizedOrbitActionException.
            if (fName.contains("/") || fName.contains("\\/")) {
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }

            // Rebuilding the name from base name and extension drops any remaining directory part,
            // e.g. a\b.pdf becomes b.pdf; a name without an extension such as report becomes
            // "report." with a trailing dot.
            fileName = FilenameUtils.getBaseName(fName) + "." + FilenameUtils.getExtension(fName);
            fpath = reportingProperties.getPubLocation() + fileName;

            //check if file exists
            File mfile = new File(fpath);
            if (!mfile.exists()) {
                logger.debug("File path=>{} doesn't exists", fpath);
                return;
            }
            // pdf, png, jpg and html are sent inline for display, while docx, xlsx, doc and xls
            // are sent as attachments. Any other type gets neither a content type nor a
            // disposition header but is still streamed. The MIME type comes from the file name,
            // not from outputType.
            if ("pdf".equals(outputType.toLowerCase()) ||
                    "png".equals(outputType.toLowerCase()) ||
                    "jpg".equals(outputType.toLowerCase()) ||
                    "html".equals(outputType.toLowerCase())) {
                response.setHeader("Content-Disposition", "inline; filename=\"" + fileName + "\"");
                mimeType = fileNameMap.getContentTypeFor(fileName);
                response.setContentType(mimeType);
            } else if ("docx".equals(outputType.toLowerCase()) ||
                    "xlsx".equals(outputType.toLowerCase()) ||
                    "doc".equals(outputType.toLowerCase()) ||
                    "xls".equals(outputType.toLowerCase())) {
                mimeType = fileNameMap.getContentTypeFor(fileName);
                response.setContentType(mimeType);
                response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            }
            logger.debug("File path=>{}", fpath);
            is = new FileInputStream(fpath);
            // Copies the whole file into the response, then flushes so the body is committed.
            IOUtils.copy(is, response.getOutputStream());
            response.flushBuffer();

        } catch (IOException ex) {
            logger.error("Error writing file to output stream. Filename was '{}'", fileName, ex);
            throw new RuntimeException("Error writing file to output stream");
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Runs a custom widget's script report; the service takes the widget id before the report
     * name.
     */
    @ExtDirectMethod
    public Map<String, Object> runWidgetScriptReport(ClientQueryModel clientQueryModel, String reportName, Long customWidgetId)
            throws IOException, DataSourceConnectionFailedException {
        return scriptReportService.runWidgetScriptReport(clientQueryModel, customWidgetId, reportName);
    }

    /**
     * Saves an uploaded CSV and returns its stored path as "path". Validation errors return the
     * first field error as "error", and write failures also set "error"; failures opening the
     * upload stream are only logged, and empty uploads return a response with neither property.
     */
    @PostMapping("/web/secure/uploadCSV")
    public @ResponseBody ExtDirectFormPostResult uploadCSV(@Valid FileUploadDTO fileDTO, BindingResult result, HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        ExtDirectFormPostResult response = new ExtDirectFormPostResult();
        if (!result.hasErrors()) {
            logger.debug("-------------------------------------------");
            logger.debug("CSV upload: " + fileDTO.getFileContents().getOriginalFilename());
            logger.debug("-------------------------------------------");
        } else {
            response.addResultProperty("error",result.getFieldError());
            return response;
        }
        try{
            MultipartFile file = fileDTO.getFileContents();
            String UniqueID = PublisherUtil.generateUniqueNumericId();
            String extension = FilenameUtils.getExtension(file.getOriginalFilename());
            String outputFileName = null;
            if (file.getSize() > 0) {
                // The stored name is reportId_baseName_uniqueId.extension, e.g. report 7 with
                // upload data.csv and id 123 gives 7_data_123.csv; getName strips any client path
                // from the original name first.
                String storedFileName = fileDTO.getReportId() + "_" + FilenameUtils.removeExtension(FilenameUtils.getName(file.getOriginalFilename())) + "_" + UniqueID + "." + extension;
                // If any part still brings in a path separator, getName returns a shorter name and
                // the upload is refused, which the outer catch reports as "error".
                if (!storedFileName.equals(FilenameUtils.getName(storedFileName))) {
                    throw new IllegalArgumentException("Invalid file name");
                }
                try(InputStream inputStream = file.getInputStream()) {
                    logger.debug("size::" + file.getSize());
                    outputFileName = reportingProperties.getScriptUploadDirectory() + storedFileName;
                    try (OutputStream outputStream = new FileOutputStream(outputFileName)){
                        logger.debug("FILEN ANEM AND PATH IS ::" + outputFileName);
                        int readBytes = 0;
                        // Copies in 40,000-byte chunks, writing only as many bytes as each read
                        // returned.
                        byte[] buffer = new byte[8 * 5000];
                        while ((readBytes = inputStream.read(buffer, 0, buffer.length)) != -1) {
                            outputStream.write(buffer, 0, readBytes);
                        }
                        response.addResultProperty("path",outputFileName);
                    } catch (Exception ex) {
                        logger.error("Error when writing file", ex);
                        response.addResultProperty("error",ex.getMessage());
                    }
                } catch (Exception ex) {
                    logger.error("Error when reading file", ex);
                }
            }
        }catch(Exception e){
            logger.error("Error when uploading csv file", e);
            response.addResultProperty("error",e.getMessage());
        }
        return response;
    }

    /**
     * Runs the script report described by the query model.
     */
    @ExtDirectMethod
    public Map<String, Object> runScriptReport(ClientQueryModel clientQueryModel, String reportName)
            throws IOException, DataSourceConnectionFailedException {
        return scriptReportService.runReport(clientQueryModel);
    }

    /**
     * REST form of the script run: a body that fails validation is rejected with
     * NoHTMLScriptAllowedException before the service is called.
     */
    @PostMapping("/web/secure/executeScript")
    @ResponseBody
    public Map<String, Object> runPublisherReport(@Valid @RequestBody ClientQueryModel clientQueryModel, BindingResult bindingResult, @RequestParam("reportname") String reportName, HttpServletResponse response)
            throws IOException, DataSourceConnectionFailedException, NoHTMLScriptAllowedException {
        if (bindingResult.hasErrors()) {
            throw new NoHTMLScriptAllowedException();
        } else {
            return scriptReportService.runReport(clientQueryModel);
        }
    }

}
