/*
 * Places one dashboard part on a grid by column and row index, with its width and height, and
 * holds either a report or a widget definition. The part also keeps a list of refresh parts, so it
 * can name the widgets tied to it.
 */
package com.mivirel.reporting.dto.dashboard;

import com.mivirel.reporting.dto.query.ClientReport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClientDashboardPart implements Serializable{
	  private static final long serialVersionUID = 1L;
	  
	  private Long partId;
	  private int columnIndex;
	  private int rowIndex;
	  /**
	   * A float, unlike the int height, so a width can hold a fraction.
	   */
	  private float columnWidth;
	  private int height;
	  private String dashboardPartId;
	  /**
	   * Starts empty, not null, so refresh parts can be added without setting the list first.
	   */
	  private List<ClientDashboardRefreshPart> refreshParts = new ArrayList<ClientDashboardRefreshPart>();
	  private ClientReport report;
	  /**
	   * Declared as the base widget type; callers must check the runtime subtype to reach filter,
	   * text or image fields.
	   */
	  private DashboardWidget widgetDef;
	  
	public Long getPartId() {
		return partId;
	}
	public void setPartId(Long partId) {
		this.partId = partId;
	}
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
	public ClientReport getReport() {
		return report;
	}
	public void setReport(ClientReport report) {
		this.report = report;
	}
	public String getDashboardPartId() {
		return dashboardPartId;
	}
	public void setDashboardPartId(String dashboardPartId) {
		this.dashboardPartId = dashboardPartId;
	}
	
	
	public List<ClientDashboardRefreshPart> getRefreshParts() {
		return refreshParts;
	}
	public void setRefreshParts(List<ClientDashboardRefreshPart> refreshParts) {
		this.refreshParts = refreshParts;
	}
	public DashboardWidget getWidgetDef() {
		return widgetDef;
	}
	public void setWidgetDef(DashboardWidget widgetDef) {
		this.widgetDef = widgetDef;
	}

	/**
	 * This setter, like the text and image setters below, writes the same widgetDef field, so the
	 * last one called wins and replaces any widget set before.
	 */
	public void setDashboardFilterWidget(DashboardFilterWidget filterWidget) {
		this.widgetDef = filterWidget;
	}
	
	public void setDashboardTextWidget(DashboardTextWidget textWidget) {
		this.widgetDef = textWidget;
	}

	public void setDashboardImageWidget(DashboardImageWidget imageWidget) {
		this.widgetDef = imageWidget;
	}
		
}
