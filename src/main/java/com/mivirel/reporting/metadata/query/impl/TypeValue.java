package com.mivirel.reporting.metadata.query.impl;

import com.mivirel.reporting.domain.metaobjects.business.types.DataType;

/**
 * The value bound to one query placeholder, with the data type it is bound as.
 */
public class TypeValue {

	private final DataType dataType;
	private final Object value;

	public TypeValue(DataType dataType, Object value) {
		this.dataType = dataType;
		this.value = value;
	}

	public DataType getDataType() {
		return dataType;
	}

	public Object getValue() {
		return value;
	}
}
