/*
 * Holds one cell as a mutable bean filled through setters. With no constructor declared, a new
 * instance has row and column 0 and every other field null.
 */
package com.mivirel.reporting.dataset.nodes;

import java.io.Serializable;

/**
 * One cell of a Google worksheet: its position, id (A1 notation), type tag and value.
 */
public class GoogleWorkSheetModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private int row;
	private int column;
	private String cellId;
	private String cellType;
	/**
	 * cellValue is typed Object, so readers must cast it; nothing here ties its type to cellType.
	 */
	private Object cellValue;

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public String getCellId() {
		return cellId;
	}

	public void setCellId(String cellId) {
		this.cellId = cellId;
	}

	public String getCellType() {
		return cellType;
	}

	public void setCellType(String cellType) {
		this.cellType = cellType;
	}

	public Object getCellValue() {
		return cellValue;
	}

	public void setCellValue(Object cellValue) {
		this.cellValue = cellValue;
	}
}
