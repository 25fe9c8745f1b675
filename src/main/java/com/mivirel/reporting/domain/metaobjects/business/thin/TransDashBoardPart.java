/*
 * Places one report on a dashboard grid, recording its column and row index, a float column width,
 * a height and an ordering number, along with the report itself. The class only holds these values
 * and checks none of them.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

public class TransDashBoardPart extends TransMetaObject {

	private static final long serialVersionUID = 1L;
	
	private int columnIndex;
	private int rowIndex;
	/**
	 * Stored as a float, unlike the int fields around it, so fractional widths such as 0.5f are
	 * kept.
	 */
	private float columnWidth;
	private int height;
	/**
	 * Holds the whole report object, so a copy of this part carries the report's columns,
	 * parameters and other nested data with it.
	 */
	private TransReport report;
	/**
	 * Plain int, so it reads 0 until it is set, and parts that are never given an order all share
	 * that value.
	 */
	private int dashboardPartOrder;

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public float getColumnWidth() {
		return columnWidth;
	}

	public void setColumnWidth(float columnWidth) {
		this.columnWidth = columnWidth;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public TransReport getReport() {
		return report;
	}

	public void setReport(TransReport report) {
		this.report = report;
	}

	public int getDashboardPartOrder() {
		return dashboardPartOrder;
	}

	public void setDashboardPartOrder(int dashboardPartOrder) {
		this.dashboardPartOrder = dashboardPartOrder;
	}

	@Override
	public String toString() {
		// Inlines report.toString(), which prints all of the report's lists, so a single part can
		// log a very long line.
		return "TransDashBoardPart [columnIndex=" + columnIndex + ", rowIndex=" + rowIndex + ", columnWidth="
				+ columnWidth + ", height=" + height + ", report=" + report + ", dashboardPartOrder="
				+ dashboardPartOrder + ", toString()=" + super.toString() + "]";
	}
	
	

}
