/*
 * Routes report requests to the YARG publisher service: with a process id the report is scheduled,
 * and without one it is generated at once and returned. Any exception from either path is logged
 * and rethrown as OrbitPublisherException, which keeps only the original message.
 */
package com.mivirel.reporting.remote.util;

import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.publisher.exception.OrbitPublisherException;
import com.mivirel.reporting.publisher.service.YargPublisherService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PublisherReportUtils {

    private final static Logger logger = LoggerFactory.getLogger(PublisherReportUtils.class);

    @Autowired
    private YargPublisherService yargPublisherService;

    public String generateReport(Long processId, ClientQueryModel clientQueryModel, Long templateId, String outputType, String outputFilePath) throws OrbitPublisherException {
        try {
            if (processId != null) {

                yargPublisherService.schedulePublisherReport(processId, clientQueryModel, templateId, outputType, outputFilePath);
                // Null marks the scheduled path, because the report is not produced during this
                // call.
                return null;
            } else {
                // outputFilePath is not passed on this path.
                return yargPublisherService.generatePublisherReport(clientQueryModel, templateId, outputType);
            }

        } catch (Exception ex) {
            logger.error("Error during report generation in yarg service");
            logger.error(ex.toString());
            // The cause is not chained, so only its message survives.
            throw new OrbitPublisherException(ex.getMessage());
        }

    }
}
