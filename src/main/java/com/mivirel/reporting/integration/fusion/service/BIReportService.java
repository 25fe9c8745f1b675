/*
 * Each public method builds a fresh SOAP message through newRequest, addOperation and addChild. It
 * posts the message with call to a URL derived from the user, then reads the answer by local
 * element name, either through firstText or by counting tags. The bean keeps no state between
 * calls, and every request gets its own message and connection. Build errors, transport failures
 * and faults all surface as OrbitFusionBIReportException, so callers handle a single checked
 * exception.
 */
package com.mivirel.reporting.integration.fusion.service;

import com.mivirel.reporting.integration.fusion.exception.OrbitFusionBIReportException;
import com.mivirel.reporting.integration.fusion.model.FusionUser;
import com.mivirel.reporting.integration.fusion.model.Report;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.w3c.dom.NodeList;

/**
 * Client of the BI Publisher web services (v2 SOAP API) of an Oracle Fusion instance: checks a
 * user's credentials (SecurityService.validateLogin), checks that a report exists for the user
 * (ReportService.getReportDefinition) and runs a report to CSV (ReportService.runReport).
 * The SecurityService is addressed beside the configured ReportService endpoint.
 */
@Service
public class BIReportService {

	private static final Logger LOGGER = LoggerFactory.getLogger(BIReportService.class);

	/**
	 * Every element is added with this prefix, which newRequest binds to this namespace on the
	 * envelope.
	 */
	private static final String NAMESPACE = "http://xmlns.oracle.com/oxp/service/v2";
	private static final String PREFIX = "v2";
	private static final String DEFAULT_REPORT_SERVICE = "/xmlpserver/services/v2/ReportService";
	private static final String SECURITY_SERVICE = "SecurityService";
	private static final String OUTPUT_FORMAT = "csv";

	/**
	 * True when the instance accepts the user's name and password.
	 */
	public boolean isValidUser(FusionUser user) throws OrbitFusionBIReportException {
		LOGGER.info("Validating fusion user [{}] on [{}]", user.getUserName(), user.getUrl());
		SOAPMessage request = newRequest();
		SOAPElement operation = addOperation(request, "validateLogin");
		addChild(operation, "userID", user.getUserName());
		addChild(operation, "password", user.getPassword());

		SOAPBody body = call(securityServiceUrl(user), request);
		String result = firstText(body, "validateLoginReturn");
		// parseBoolean gives false for null or for any text other than "true" in any case, so a
		// missing validateLoginReturn element yields false rather than an exception.
		boolean valid = Boolean.parseBoolean(StringUtils.trim(result));
		LOGGER.info("Fusion user [{}] valid : {}", user.getUserName(), valid);
		return valid;
	}

	/**
	 * True when the report exists in the catalog and the user may read its definition.
	 */
	public boolean isConfigureComplete(FusionUser user, Report report) throws OrbitFusionBIReportException {
		LOGGER.info("Checking fusion report [{}]", report.getReportAbsolutePath());
		SOAPMessage request = newRequest();
		SOAPElement operation = addOperation(request, "getReportDefinition");
		addChild(operation, "reportAbsolutePath", report.getReportAbsolutePath());
		addChild(operation, "userID", user.getUserName());
		addChild(operation, "password", user.getPassword());

		SOAPBody body = call(reportServiceUrl(user), request);
		// Only the presence of the return element is checked. A fault answer never reaches this
		// line, because call throws it as an exception instead of returning false.
		return body.getElementsByTagNameNS("*", "getReportDefinitionReturn").getLength() > 0;
	}

	/**
	 * Runs the report with the given parameters (one value each) and returns its CSV output.
	 */
	public String getReportData(FusionUser user, Report report, Map<String, String> params)
			throws OrbitFusionBIReportException {
		LOGGER.info("Running fusion report [{}]", report.getReportAbsolutePath());
		SOAPMessage request = newRequest();
		SOAPElement operation = addOperation(request, "runReport");
		try {
			SOAPElement reportRequest = operation.addChildElement("reportRequest", PREFIX);
			addChild(reportRequest, "attributeFormat", OUTPUT_FORMAT);
			addChild(reportRequest, "flattenXML", "false");
			if (params != null && !params.isEmpty()) {
				SOAPElement list = reportRequest.addChildElement("parameterNameValues", PREFIX)
						.addChildElement("listOfParamNameValues", PREFIX);
				for (Map.Entry<String, String> param : params.entrySet()) {
					SOAPElement item = list.addChildElement("item", PREFIX);
					addChild(item, "name", param.getKey());
					// Each parameter is sent with a single value, wrapped as values/item under its
					// own item element.
					addChild(item.addChildElement("values", PREFIX), "item", param.getValue());
				}
			}
			addChild(reportRequest, "reportAbsolutePath", report.getReportAbsolutePath());
			addChild(reportRequest, "sizeOfDataChunkDownload", "-1");
		} catch (SOAPException e) {
			throw new OrbitFusionBIReportException("Could not build the report request", e);
		}
		// The credentials are added after reportRequest is complete, as its siblings under
		// runReport.
		addChild(operation, "userID", user.getUserName());
		addChild(operation, "password", user.getPassword());

		SOAPBody body = call(reportServiceUrl(user), request);
		String reportBytes = firstText(body, "reportBytes");
		if (reportBytes == null) {
			throw new OrbitFusionBIReportException("Report " + report.getReportAbsolutePath() + " returned no data");
		}
		// The MIME decoder skips line breaks and other characters outside the base64 alphabet,
		// which the basic decoder would reject.
		byte[] data = Base64.getMimeDecoder().decode(reportBytes);
		LOGGER.debug("Fusion report [{}] returned {} bytes", report.getReportAbsolutePath(), data.length);
		// The decoded bytes are turned into text as UTF-8; no other encoding is tried.
		return new String(data, StandardCharsets.UTF_8);
	}

	private String reportServiceUrl(FusionUser user) {
		String endpoint = StringUtils.defaultIfBlank(user.getReportServiceEndpoint(), DEFAULT_REPORT_SERVICE);
		// Example: url "host/" with a blank endpoint gives
		// "host/xmlpserver/services/v2/ReportService". Trimming and dropping the trailing slash
		// avoids a double slash, and a null url becomes an empty prefix.
		return StringUtils.removeEnd(StringUtils.trimToEmpty(user.getUrl()), "/") + endpoint;
	}

	private String securityServiceUrl(FusionUser user) {
		String reportUrl = reportServiceUrl(user);
		// The last path segment is swapped, so ".../v2/ReportService" becomes
		// ".../v2/SecurityService". A custom report endpoint therefore moves the security URL with
		// it.
		return reportUrl.substring(0, reportUrl.lastIndexOf('/') + 1) + SECURITY_SERVICE;
	}

	private SOAPMessage newRequest() throws OrbitFusionBIReportException {
		try {
			SOAPMessage message = MessageFactory.newInstance().createMessage();
			message.getSOAPPart().getEnvelope().addNamespaceDeclaration(PREFIX, NAMESPACE);
			message.getMimeHeaders().addHeader("SOAPAction", "");
			return message;
		} catch (SOAPException e) {
			throw new OrbitFusionBIReportException("Could not create the SOAP request", e);
		}
	}

	private SOAPElement addOperation(SOAPMessage message, String name) throws OrbitFusionBIReportException {
		try {
			return message.getSOAPBody().addChildElement(name, PREFIX);
		} catch (SOAPException e) {
			throw new OrbitFusionBIReportException("Could not create the SOAP request", e);
		}
	}

	private void addChild(SOAPElement parent, String name, String value) throws OrbitFusionBIReportException {
		try {
			// A null value becomes an empty text node, so an unset user name or password is still
			// sent as an empty element.
			parent.addChildElement(name, PREFIX).addTextNode(value != null ? value : "");
		} catch (SOAPException e) {
			throw new OrbitFusionBIReportException("Could not create the SOAP request", e);
		}
	}

	/**
	 * Posts the request and returns the body of the answer; a SOAP fault becomes the exception.
	 */
	private SOAPBody call(String url, SOAPMessage request) throws OrbitFusionBIReportException {
		SOAPConnection connection = null;
		try {
			// saveChanges brings the message's MIME headers and parts up to date with the elements
			// added so far, before the message is sent.
			request.saveChanges();
			connection = SOAPConnectionFactory.newInstance().createConnection();
			LOGGER.debug("Calling BI Publisher service [{}]", url);
			SOAPMessage response = connection.call(request, url);
			SOAPBody body = response.getSOAPBody();
			if (body.hasFault()) {
				String fault = body.getFault().getFaultString();
				LOGGER.warn("BI Publisher service [{}] answered with fault : {}", url, fault);
				// The fault string becomes the exception message. This exception is not a
				// SOAPException, so the catch below lets it through unchanged, while finally still
				// closes the connection.
				throw new OrbitFusionBIReportException(fault);
			}
			return body;
		} catch (SOAPException e) {
			throw new OrbitFusionBIReportException("BI Publisher service " + url + " failed: " + e.getMessage(), e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SOAPException e) {
					// A failed close is only logged, so it never replaces the body being returned
					// or the exception being thrown.
					LOGGER.debug("Closing SOAP connection failed", e);
				}
			}
		}
	}

	private String firstText(SOAPBody body, String localName) {
		// The "*" namespace matches the local name in any namespace. The first match in document
		// order wins, and its text content includes the text of any child elements.
		NodeList nodes = body.getElementsByTagNameNS("*", localName);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
	}
}
