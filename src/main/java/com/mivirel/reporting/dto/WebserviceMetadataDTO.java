/*
 * Holds the settings that describe one web service call as a reporting data source: the HTTP
 * method, address, response type, result node path and SOAP details, plus the columns it yields
 * and the parameters it takes. The type and format fields start with defaults (GET, REST, XML,
 * FORM, SOAP11), so a newly built object already names a plain GET call that returns XML. The
 * column and parameter lists start empty, not null, so callers can add to them without setting
 * them first.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WebserviceMetadataDTO implements Serializable {

	private static final long serialVersionUID = 1L;
	private Long id;
	private Long physicalObjectId;
	private String name;
	private String description;
	/**
	 * Defaults to GET until a setter replaces it; the setter accepts any string, including null.
	 */
	private String method = "GET";
	private String url;
	private String resultNodePath;
	/**
	 * Defaults to REST; the SOAP fields below are just more strings and are not cleared or checked
	 * when this value changes.
	 */
	private String webServiceType = "REST";

	private String nodeType;
	/**
	 * Primitive long, so an unset data source reads as 0 rather than null, unlike the boxed id
	 * fields above.
	 */
	private long dataSourceId;

	/**
	 * Defaults to XML; resultNodePath is a separate field and is not checked against this type.
	 */
	private String responseType = "XML";
	/**
	 * Starts as an empty list; the getter hands out this same list, so changes the caller makes
	 * show up in the DTO.
	 */
	private List<WebServiceMetadataColumnDTO> columns = new ArrayList<>();
	private List<WebServiceMetadataParameterDTO> parameters = new ArrayList<>();
	/**
	 * Defaults to FORM; bodyParametersRawData is a separate field that this class never fills or
	 * clears when this value changes.
	 */
	private String bodyParametersType = "FORM";
	private String bodyParametersRawData;
	private String soapMethod;
	private String soapNamespaceUri;
	private String endPoint;
	/**
	 * Defaults to SOAP11 even when webServiceType is REST.
	 */
	private String soapVersion = "SOAP11";
	private String soapPrefix;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getResultNodePath() {
		return resultNodePath;
	}

	public void setResultNodePath(String resultNodePath) {
		this.resultNodePath = resultNodePath;
	}

	public String getWebServiceType() {
		return webServiceType;
	}

	public void setWebServiceType(String webServiceType) {
		this.webServiceType = webServiceType;
	}

	public String getResponseType() {
		return responseType;
	}

	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}

	public List<WebServiceMetadataColumnDTO> getColumns() {
		return columns;
	}

	/**
	 * Replaces the list reference as given; passing null leaves getColumns returning null.
	 */
	public void setColumns(List<WebServiceMetadataColumnDTO> columns) {
		this.columns = columns;
	}

	public List<WebServiceMetadataParameterDTO> getParameters() {
		return parameters;
	}

	/**
	 * Replaces the list reference as given; passing null leaves getParameters returning null.
	 */
	public void setParameters(List<WebServiceMetadataParameterDTO> parameters) {
		this.parameters = parameters;
	}

	public String getBodyParametersType() {
		return bodyParametersType;
	}

	public void setBodyParametersType(String bodyParametersType) {
		this.bodyParametersType = bodyParametersType;
	}

	public String getBodyParametersRawData() {
		return bodyParametersRawData;
	}

	public void setBodyParametersRawData(String bodyParametersRawData) {
		this.bodyParametersRawData = bodyParametersRawData;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSoapMethod() {
		return soapMethod;
	}

	public void setSoapMethod(String soapMethod) {
		this.soapMethod = soapMethod;
	}

	public String getSoapNamespaceUri() {
		return soapNamespaceUri;
	}

	public void setSoapNamespaceUri(String soapNamespaceUri) {
		this.soapNamespaceUri = soapNamespaceUri;
	}

	public String getSoapVersion() {
		return soapVersion;
	}

	public void setSoapVersion(String soapVersion) {
		this.soapVersion = soapVersion;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public String getSoapPrefix() {
		return soapPrefix;
	}

	public void setSoapPrefix(String soapPrefix) {
		this.soapPrefix = soapPrefix;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public long getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(long dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public Long getPhysicalObjectId() {
		return physicalObjectId;
	}

	public void setPhysicalObjectId(Long physicalObjectId) {
		this.physicalObjectId = physicalObjectId;
	}

}
