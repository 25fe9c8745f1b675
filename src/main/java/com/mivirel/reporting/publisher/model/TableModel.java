package com.mivirel.reporting.publisher.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A part rendered as a table: its columns (named COL0, COL1, ... by the callers) and the result
 * rows of the report query, one map per row.
 */
public class TableModel extends PublishModel {

	private static final long serialVersionUID = 1L;

	/**
	 * getColumns returns this same list, so callers add columns to it directly.
	 */
	private List<ColumnModel> columns = new ArrayList<>();

	private List<? extends Map<String, Object>> tableResults = new ArrayList<>();

	public TableModel() {
		super(PortletType.TABLE);
	}

	public List<ColumnModel> getColumns() {
		return columns;
	}

	public void setColumns(List<ColumnModel> columns) {
		this.columns = columns;
	}

	public List<? extends Map<String, Object>> getTableResults() {
		return tableResults;
	}

	public void setTableResults(List<? extends Map<String, Object>> tableResults) {
		this.tableResults = tableResults;
	}
}
