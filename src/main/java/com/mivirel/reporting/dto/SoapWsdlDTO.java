/*
 * Holds the details of a SOAP service for transfer: namespace URI, method names, SOAP version and
 * endpoint, through plain accessors.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;
import java.util.List;

public class SoapWsdlDTO implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String namespaceUri;
	private List<String> methods;
	/**
	 * Defaults to "SOAP11" unless setSoapVersion is called; methods and endPoint start null.
	 */
	private String soapVersion = "SOAP11";
	
	private String endPoint;
	
	public String getNamespaceUri() {
		return namespaceUri;
	}
	public List<String> getMethods() {
		return methods;
	}
	public void setNamespaceUri(String namespaceUri) {
		this.namespaceUri = namespaceUri;
	}
	public void setMethods(List<String> methods) {
		this.methods = methods;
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
	
}
