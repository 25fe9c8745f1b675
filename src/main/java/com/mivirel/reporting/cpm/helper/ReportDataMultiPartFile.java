/*
 * Wraps an in-memory byte array as a Spring MultipartFile, so generated report content can be
 * passed where an uploaded file is expected. The name and the original filename are both the
 * optional fileName, which is null when the one-argument constructor is used.
 */
package com.mivirel.reporting.cpm.helper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

public class ReportDataMultiPartFile implements MultipartFile {

    private final byte[] reportContent;
    private String fileName;

    public ReportDataMultiPartFile(byte[] reportContent) {
        this.reportContent = reportContent;
    }

    public ReportDataMultiPartFile(byte[] reportContent, String fileName) {
        this.reportContent = reportContent;
        this.fileName = fileName;
    }

    @Override
    public String getName() {
        // Returns the same value as getOriginalFilename.
        return this.fileName;
    }

    @Override
    public String getOriginalFilename() {
        return this.fileName;
    }

    @Override
    public String getContentType() {
        // Always null, because no content type is ever recorded.
        return null;
    }

    @Override
    public boolean isEmpty() {
        return reportContent == null || reportContent.length == 0;
    }

    @Override
    public long getSize() {
        return reportContent.length;
    }

    @Override
    public byte[] getBytes() throws IOException {
        // Returns the stored array itself, so any change a caller makes to it changes this file's
        // content.
        return reportContent;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(reportContent);
    }

    @Override
    public void transferTo(File dest) throws IOException, IllegalStateException {
        try (FileOutputStream fos = new FileOutputStream(dest)) {
            // FileOutputStream replaces any existing content of dest with the full byte array.
            fos.write(this.reportContent);
        }
    }
}
