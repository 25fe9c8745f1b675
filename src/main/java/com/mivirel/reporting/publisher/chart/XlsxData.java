package com.mivirel.reporting.publisher.chart;

import java.util.List;

/**
 * One column of a chart's embedded xlsx: the cell range it occupies (for example
 * "Sheet1!B$2:B$5", despite the field name) and its values below the header.
 */
public class XlsxData {
	private String sheetName;
	private List<Object> values;

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public List<Object> getValues() {
		return values;
	}

	public void setValues(List<Object> values) {
		this.values = values;
	}
}
