/*
 * Spring component whose generateJFODocument logs entry and returns null without using its RTF
 * bytes, XML path or output arguments.
 */
package com.mivirel.reporting.publisher.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RTFReportBuilder {

	private static final Logger logger = LoggerFactory.getLogger(RTFReportBuilder.class);

	public String generateJFODocument(byte[] rtfDoc, String xmlFilePath, String output) throws Exception {
		logger.debug("Entered into createPDFFromRTF() method..");
		return null;
	}

}
