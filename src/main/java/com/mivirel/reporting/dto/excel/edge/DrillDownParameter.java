/*
 * Pairs a drill-down target parameter with the column that supplies its value. All four fields
 * start null and are set only through the setters.
 */
package com.mivirel.reporting.dto.excel.edge;

import java.io.Serializable;

/**
 * One parameter of a drill-down: the target parameter (paramName) and the source column (name,
 * type, logicalColumnId) that feeds it.
 */
public class DrillDownParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long logicalColumnId;
	private String name;
	private String paramName;
	private String type;

	public Long getLogicalColumnId() {
		return logicalColumnId;
	}

	public void setLogicalColumnId(Long logicalColumnId) {
		this.logicalColumnId = logicalColumnId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Prints all four fields, with unset ones shown as "null". This is the text produced whenever
	 * the object is joined into a string.
	 */
	@Override
	public String toString() {
		return "DrillDownParameter [logicalColumnId=" + logicalColumnId + ", name=" + name + ", paramName="
				+ paramName + ", type=" + type + "]";
	}

}
