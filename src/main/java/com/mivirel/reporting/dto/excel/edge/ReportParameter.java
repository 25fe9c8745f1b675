/*
 * Holds one prompt's name, label, data type and required flag. None of these has a default, so
 * each stays null until its setter is called.
 */
package com.mivirel.reporting.dto.excel.edge;

import com.mivirel.reporting.domain.metaobjects.business.types.DataType;

import java.io.Serializable;

/**
 * A report prompt as the Excel add-in sees it.
 */
public class ReportParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String label;
	private DataType dataType;
	/**
	 * A Boolean rather than a boolean, so it is null when never set; unboxing it in a condition
	 * would then throw NullPointerException.
	 */
	private Boolean isRequired;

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

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	/**
	 * Named getIsRequired, so bean tools see the property as "isRequired".
	 */
	public Boolean getIsRequired() {
		return isRequired;
	}

	public void setIsRequired(Boolean isRequired) {
		this.isRequired = isRequired;
	}

	@Override
	public String toString() {
		return "ReportParameter [name=" + name + ", label=" + label + ", dataType=" + dataType + ", isRequired="
				+ isRequired + "]";
	}

}
