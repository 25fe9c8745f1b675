package com.mivirel.reporting.metadata.query.model;

import com.mivirel.reporting.domain.metaobjects.business.types.DataType;

import java.io.Serializable;

/**
 * A named query parameter, referenced in formulas as [param:name]. Its value may be a single
 * object or an Object[] of values.
 */
public class Parameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private DataType type;
	private Object defaultValue;

	public Parameter(String name, DataType type, Object defaultValue) {
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public DataType getType() {
		return type;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
