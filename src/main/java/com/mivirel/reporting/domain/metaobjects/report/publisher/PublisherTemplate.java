/*
 * Holds one template entry of a publisher report as five text attributes. XStream writes each
 * field as an attribute named after the field and skips fields that are null, so renaming a field
 * changes the report XML and an unset field leaves its attribute out.
 */
package com.mivirel.reporting.domain.metaobjects.report.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A template entry of a publisher report, written as a YARG template element.
 */
@XStreamAlias("template")
public class PublisherTemplate extends TransBase {

    private static final long serialVersionUID = 1L;

    /**
     * No field has a default and the class declares no constructor, so a new entry carries no
     * attributes until its setters are called.
     */
    @XStreamAsAttribute private String code;
    @XStreamAsAttribute private String documentName;
    @XStreamAsAttribute private String documentPath;
    @XStreamAsAttribute private String outputType;
    @XStreamAsAttribute private String outputNamePattern;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getDocumentPath() {
        return documentPath;
    }

    public void setDocumentPath(String documentPath) {
        this.documentPath = documentPath;
    }

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    public String getOutputNamePattern() {
        return outputNamePattern;
    }

    public void setOutputNamePattern(String outputNamePattern) {
        this.outputNamePattern = outputNamePattern;
    }
}
