/*
 * Pairs a column's class with its header text. HeaderRow puts only the text into the exported
 * header row.
 */
package com.mivirel.reporting.exportfwk.model;

public class HeaderColumn<T> {
	
	private Class<T> cType;
	private String headerDesc;
	
	public HeaderColumn(Class<T> cClass, String headerDesc) {
		this.cType = cClass;
		this.headerDesc = headerDesc;
	}
	public Class<T> getColumnType() {
		return cType;
	}
	public void setColumnType(Class<T> cType) {
		this.cType = cType;
	}
	public String getHeaderDesc() {
		return headerDesc;
	}
	public void setHeaderDesc(String headerDesc) {
		this.headerDesc = headerDesc;
	}
}
