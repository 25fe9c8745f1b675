package com.mivirel.reporting.web.controllers;

import java.io.Serializable;

/**
 * A request parameter of a NetSuite cloud data source (kept in its serialized config); source tells where it comes from (DataSourceParamSource).
 */
public class CloudDataSourceRequestParam implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
	private String source;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
