/*
 * A JAXB-mapped bean for one filter condition, read and written as a filterCriteriaItem element.
 * Field access means JAXB binds the six private fields directly, not the getters and setters. A
 * list of strings holds the condition's values, so one condition can carry several.
 */
package com.mivirel.reporting.cpm.segment.filter;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="filterCriteriaItem")
@XmlAccessorType(XmlAccessType.FIELD)
public class FilterCriteriaItem {
	private String conjunction;
	private String attributeName;
	private String valueDataType;
	/**
	 * setValue stores the caller's list reference and getValue returns that same reference, so
	 * changes made through either one are shared.
	 */
	private List<String> value;
	private String operator;
	private String columnName;

	public String getConjunction() {
		return conjunction;
	}

	public void setConjunction(String conjunction) {
		this.conjunction = conjunction;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getValueDataType() {
		return valueDataType;
	}

	public void setValueDataType(String valueDataType) {
		this.valueDataType = valueDataType;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public List<String> getValue() {
		return value;
	}

	public void setValue(List<String> value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// A null field prints as "null", and the value list prints through its own toString.
		return "FilterCriteriaItem [conjunction = " + conjunction + ", attributeName = " + attributeName
				+ ", valueDataType = " + valueDataType + ", value= " + value + ", operator = " + operator
				+ ", columnName = " + columnName + "]";
	}
	
	
	
}
