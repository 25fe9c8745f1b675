/*
 * Lists the accepted import file formats; getValue returns text identical to each constant's name.
 */
package com.mivirel.reporting.domain.metaobjects.business.types;

public enum FileImportType {
	CSV("CSV"),
	EXCEL("EXCEL"),
	XML("XML"),
	JSON("JSON"),
	ZIP("ZIP");
	
	private final String value; 
	
	public String getValue() {
		return this.value;
	}
	
	private FileImportType(String value) {
		this.value = value;
	}
}
