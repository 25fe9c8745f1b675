/*
 * Adds download settings to GenerateLinkEmbedDTO: template id, output type, endpoint, and its own
 * reportingBaseUrl, which overrides the parent's accessors. In JSON, templateId is omitted when
 * null, outputType and reportingBaseUrl are omitted when null or empty, and endpoint follows the
 * mapper's default inclusion.
 */
package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

public class GenerateLinkDownloadDTO extends GenerateLinkEmbedDTO {
    private static final long serialVersionUID = 1L;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long templateId;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String outputType;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String reportingBaseUrl;

    private String endpoint;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    /**
     * The override reads this class's own field, so only values stored through this class's setter
     * are returned here.
     */
    @Override
    public String getReportingBaseUrl() {
        return reportingBaseUrl;
    }

    @Override
    public void setReportingBaseUrl(String reportingBaseUrl) {
        this.reportingBaseUrl = reportingBaseUrl;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

}
