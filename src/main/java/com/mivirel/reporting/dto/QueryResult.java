/*
 * Carries the outcome of one query run, and the three constructors give it its shape. The
 * no-argument one is for filling by setters. The error one leaves data, columns and query null.
 * The data one sets rows, column maps and query text but leaves rowCount at 0 and rowsLimited
 * false until their setters are called.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;
import java.util.Map;
import java.util.SortedMap;

/**
 * The rows of a report run with its column descriptions (text, dataIndex, ...), the executed query,
 * and whether the rows were cut at the row limit. A failed run carries only the error (and query).
 */
public class QueryResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object[][] data;
	/**
	 * Each column description is a SortedMap, so its keys come out in key order when iterated or
	 * serialised.
	 */
	private SortedMap<String, Object>[] columns;
	private String query;
	private String error;
	/**
	 * Not derived from data: it stays 0 unless setRowCount is called, even when data holds rows.
	 */
	private int rowCount;
	private boolean rowsLimited;
	/**
	 * A preformatted string rather than a Date, so it is passed on as it was set.
	 */
	private String dataLastRefreshDate;
	private Map<String, Object> properties;

	public QueryResult() {
	}

	public QueryResult(String error) {
		this.error = error;
	}

	public QueryResult(Object[][] data, SortedMap<String, Object>[] columns, String query) {
		this.data = data;
		this.columns = columns;
		this.query = query;
	}

	public Object[][] getData() {
		return data;
	}

	public void setData(Object[][] data) {
		this.data = data;
	}

	public SortedMap<String, Object>[] getColumns() {
		return columns;
	}

	public void setColumns(SortedMap<String, Object>[] columns) {
		this.columns = columns;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	/**
	 * Uses the get prefix on a primitive boolean, and Jackson still maps it to the property
	 * rowsLimited.
	 */
	public boolean getRowsLimited() {
		return rowsLimited;
	}

	public void setRowsLimited(boolean rowsLimited) {
		this.rowsLimited = rowsLimited;
	}

	public String getDataLastRefreshDate() {
		return dataLastRefreshDate;
	}

	public void setDataLastRefreshDate(String dataLastRefreshDate) {
		this.dataLastRefreshDate = dataLastRefreshDate;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}
}
