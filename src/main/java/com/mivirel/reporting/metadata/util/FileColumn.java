package com.mivirel.reporting.metadata.util;

import com.mivirel.reporting.domain.metaobjects.business.types.DataType;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * Meta-data of one column of an uploaded file or of a staging table built from it.
 */
public class FileColumn implements Serializable {

	/** Format the Excel reader writes dates in, used when a date column has no format of its own. */
	private static final String DEFAULT_DATE_FORMAT = "dd-MMM-yyyy";
	private static final String DEFAULT_DATETIME_FORMAT = "dd-MMM-yyyy HH:mm:ss";

	private String columnKey;
	private String columnName;
	private String columnLabel;
	private int columnIndex;
	private DataType columnDataType;
	private String dateFormat;
	private String thousandSeparator;

	public String getColumnKey() {
		return columnKey;
	}

	public void setColumnKey(String columnKey) {
		this.columnKey = columnKey;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnLabel() {
		return columnLabel;
	}

	public void setColumnLabel(String columnLabel) {
		this.columnLabel = columnLabel;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public DataType getColumnDataType() {
		return columnDataType;
	}

	public void setColumnDataType(DataType columnDataType) {
		this.columnDataType = columnDataType;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getThousandSeparator() {
		return thousandSeparator;
	}

	public void setThousandSeparator(String thousandSeparator) {
		this.thousandSeparator = thousandSeparator;
	}

	/**
	 * The SimpleDateFormat pattern the column's values are parsed with: the detected or given date
	 * format, or, when there is none, the format the Excel reader writes (with the time for
	 * DATETIME columns).
	 */
	@JsonIgnore
	public String getConvertedDateFormat() {
		if (StringUtils.isNotBlank(dateFormat)) {
			return dateFormat;
		}
		return DataType.DATETIME.equals(columnDataType) ? DEFAULT_DATETIME_FORMAT : DEFAULT_DATE_FORMAT;
	}
}
