/*
 * Holds one parameter row as plain mutable properties with only the implicit no-argument
 * constructor and one setter per field, so a tool that fills beans by property name can populate
 * it. Nothing is checked, converted or derived here: each value stays exactly as it was read, and
 * any field the source does not supply stays null.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;

/**
 * A parameter of an Oracle EBS concurrent program, filled by BeanPropertyRowMapper from the column
 * aliases of oracle.cp.parameters.sql. The lov fields describe its list of values, if it has one.
 */
public class OracleReportParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String columnName;
	private String displayLabel;
	private String dataType;
	/**
	 * Kept as the raw flag string, not a boolean, so callers compare its text themselves.
	 */
	private String requiredFlag;
	/**
	 * A Long rather than a long, so a parameter without a list of values holds null instead of
	 * zero.
	 */
	private Long listOfValuesId;
	private String lovName;
	private String lovDesc;
	/**
	 * Query text stored as given; nothing here runs, parses or checks it.
	 */
	private String lovQuery;
	private String displayField;
	private String idField;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getDisplayLabel() {
		return displayLabel;
	}

	public void setDisplayLabel(String displayLabel) {
		this.displayLabel = displayLabel;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getRequiredFlag() {
		return requiredFlag;
	}

	public void setRequiredFlag(String requiredFlag) {
		this.requiredFlag = requiredFlag;
	}

	public Long getListOfValuesId() {
		return listOfValuesId;
	}

	public void setListOfValuesId(Long listOfValuesId) {
		this.listOfValuesId = listOfValuesId;
	}

	public String getLovName() {
		return lovName;
	}

	public void setLovName(String lovName) {
		this.lovName = lovName;
	}

	public String getLovDesc() {
		return lovDesc;
	}

	public void setLovDesc(String lovDesc) {
		this.lovDesc = lovDesc;
	}

	public String getLovQuery() {
		return lovQuery;
	}

	public void setLovQuery(String lovQuery) {
		this.lovQuery = lovQuery;
	}

	public String getDisplayField() {
		return displayField;
	}

	public void setDisplayField(String displayField) {
		this.displayField = displayField;
	}

	public String getIdField() {
		return idField;
	}

	public void setIdField(String idField) {
		this.idField = idField;
	}
}
