package com.mivirel.reporting.schemabuilder.copy;

/**
 * 
 * Enum Type for bulk copy data source
 * 
 * **/
public enum MetaDataSchemaCopyType {

	/**
	 * Each value string equals the constant's name.
	 */
	COPY_TO_FILE("COPY_TO_FILE"), COPY_TO_DATASOURCE("COPY_TO_DATASOURCE"),
	COPY_FROM_DATASOURCE_TO_DATASOURCE("COPY_FROM_DATASOURCE_TO_DATASOURCE"),
	COPY_FROM_FILE_TO_DATASOURCE("COPY_FROM_FILE_TO_DATASOURCE");

	private final String value;

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	MetaDataSchemaCopyType(String value) {
		this.value = value;
	}
}
