package com.mivirel.reporting.domain.metaobjects.business.types;

/**
 * Data type of a column ("datatype" property). getName is the constant name, so
 * DataType.valueOf(type.getName()) gives the type back.
 */
public enum DataType {
	UNKNOWN,
	STRING,
	DATE,
	BOOLEAN,
	INTEGER,
	DECIMAL,
	DATETIME;

	public String getName() {
		return name();
	}
}
