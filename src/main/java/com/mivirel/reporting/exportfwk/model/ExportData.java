package com.mivirel.reporting.exportfwk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What an exporter writes: the header row, then the data rows in order.
 */
public class ExportData {

	private HeaderRow headerRow;

	private List<Row> rows = new ArrayList<>();

	public HeaderRow getHeaderRow() {
		return headerRow;
	}

	public void setHeaderRow(HeaderRow headerRow) {
		this.headerRow = headerRow;
	}

	public List<Row> getRows() {
		return rows;
	}

	public void setRows(List<Row> rows) {
		this.rows = rows;
	}
}
