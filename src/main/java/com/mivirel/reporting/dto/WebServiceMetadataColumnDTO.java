/*
 * Describes one web service metadata column, with a SQL type derived from its data type.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;

public class WebServiceMetadataColumnDTO implements Serializable{

	static final long serialVersionUID = 1L;
	private String name;
	private String label;
	private String dataType;
	private String nodePath;
	private String teiidType;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getDataType() {
		return dataType;
	}
	/**
	 * Also derives teiidType, ignoring case: string gives VARCHAR(2000), boolean BIT, decimal
	 * NUMERIC(10,4), integer or long BIGINT, e.g. "Long" gives BIGINT. Any other value is copied
	 * as given; a null argument throws NullPointerException.
	 */
	public void setDataType(String dataType) {
		if("string".equals(dataType.toLowerCase())){
			teiidType = "VARCHAR(2000)";
		} else if("boolean".equals(dataType.toLowerCase())){
			teiidType = "BIT";
		} else if("decimal".equals(dataType.toLowerCase())){
			teiidType = "NUMERIC(10,4)";
		} else if("integer".equals(dataType.toLowerCase()) || "long".equals(dataType.toLowerCase())){
			teiidType = "BIGINT";
		} else {
			teiidType =  dataType;
		}
		this.dataType = dataType;
	}
	public String getNodePath() {
		return nodePath;
	}
	public void setNodePath(String nodePath) {
		this.nodePath = nodePath;
	}
	/**
	 * Has no setter, so it is null until setDataType runs.
	 */
	public String getTeiidType() {
		return teiidType;
	}
}
