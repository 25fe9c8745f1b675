/*
 * Binds one uploaded multipart file, with a display name and a report id; only the name is checked
 * by @NoHtmlScriptAllowed.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;

import org.springframework.web.multipart.commons.CommonsMultipartFile;

public class FileUploadDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    @NoHtmlScriptAllowed
    private String name;
    /**
     * Held as Spring's CommonsMultipartFile type, so the upload must come through the Commons
     * multipart resolver to bind here.
     */
    private CommonsMultipartFile fileContents;
    private Long reportId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CommonsMultipartFile getFileContents() {
        return fileContents;
    }

    public void setFileContents(CommonsMultipartFile fileContents) {
        this.fileContents = fileContents;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

}
