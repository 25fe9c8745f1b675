package com.mivirel.reporting.cpm.dto;

import java.io.Serializable;

/**
 * The Excel template of a finance report, read into a CPMWorkbook for the sheet designer.
 */
public class FinanceSheetDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private CPMWorkbook workbook;

	public CPMWorkbook getWorkbook() {
		return workbook;
	}

	public void setWorkbook(CPMWorkbook workbook) {
		this.workbook = workbook;
	}
}
