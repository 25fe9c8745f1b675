package com.mivirel.reporting.export.grapecity;

import com.mivirel.reporting.dto.query.ConditionalFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * How ExcelGrouping writes one visible column of a grouped report: its place, format, grouping
 * and totals, and, while the groups are written, the current group value.
 */
public class ColumnProperties {

	private String columnName;
	/**
	 * Position among all selections: the n of the COLn query column.
	 */
	private int columnPosition;
	/**
	 * Position among the visible selections: the sheet column.
	 */
	private int cellPosition;
	/**
	 * DATE, DATETIME, INTEGER, DECIMAL, STRING....
	 */
	private String dataType;
	private String aggregation;
	/**
	 * Excel number format of the cells.
	 */
	private String format;
	/**
	 * The same format for java.text, used for the {value} texts.
	 */
	private String javaformat;
	private String alignment;
	/**
	 * Text shown for a null value.
	 */
	private String nullDisplay;
	/**
	 * ORDER BY direction of the query that lists the group values.
	 */
	private String sort;
	/**
	 * IS NULL when a constraint filters the column on null.
	 */
	private String operator;
	private boolean hasGrouping;
	private boolean hasGroupTotal;
	private boolean hasGrandTotal;
	private boolean multiGrouped;
	/**
	 * SUM, AVG, COUNT....
	 */
	private List<String> summarys = new ArrayList<>();
	/**
	 * Subtotal caption.
	 */
	private String displayText;
	private String displayTextSep;
	private List<ConditionalFormat> conditionalFormat = new ArrayList<>();
	/**
	 * Value of the group currently being written.
	 */
	private Object value;
	/**
	 * The grouping column the value belongs to.
	 */
	private ColumnProperties valueProperties;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public int getColumnPosition() {
		return columnPosition;
	}

	public void setColumnPosition(int columnPosition) {
		this.columnPosition = columnPosition;
	}

	public int getCellPosition() {
		return cellPosition;
	}

	public void setCellPosition(int cellPosition) {
		this.cellPosition = cellPosition;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getAggregation() {
		return aggregation;
	}

	public void setAggregation(String aggregation) {
		this.aggregation = aggregation;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getJavaformat() {
		return javaformat;
	}

	public void setJavaformat(String javaformat) {
		this.javaformat = javaformat;
	}

	public String getAlignment() {
		return alignment;
	}

	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}

	public String getNullDisplay() {
		return nullDisplay;
	}

	public void setNullDisplay(String nullDisplay) {
		this.nullDisplay = nullDisplay;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public boolean isHasGrouping() {
		return hasGrouping;
	}

	public void setHasGrouping(boolean hasGrouping) {
		this.hasGrouping = hasGrouping;
	}

	public boolean isHasGroupTotal() {
		return hasGroupTotal;
	}

	public void setHasGroupTotal(boolean hasGroupTotal) {
		this.hasGroupTotal = hasGroupTotal;
	}

	public boolean isHasGrandTotal() {
		return hasGrandTotal;
	}

	public void setHasGrandTotal(boolean hasGrandTotal) {
		this.hasGrandTotal = hasGrandTotal;
	}

	public boolean isMultiGrouped() {
		return multiGrouped;
	}

	public void setMultiGrouped(boolean multiGrouped) {
		this.multiGrouped = multiGrouped;
	}

	public List<String> getSummarys() {
		return summarys;
	}

	public void setSummarys(List<String> summarys) {
		this.summarys = summarys;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public String getDisplayTextSep() {
		return displayTextSep;
	}

	public void setDisplayTextSep(String displayTextSep) {
		this.displayTextSep = displayTextSep;
	}

	public List<ConditionalFormat> getConditionalFormat() {
		return conditionalFormat;
	}

	public void setConditionalFormat(List<ConditionalFormat> conditionalFormat) {
		this.conditionalFormat = conditionalFormat;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public ColumnProperties getValueProperties() {
		return valueProperties;
	}

	public void setValueProperties(ColumnProperties valueProperties) {
		this.valueProperties = valueProperties;
	}
}
