/*
 * Holds a report's id, name, description and business object id, plus three lists: row columns,
 * prompts and drill-downs. The lists start as empty ArrayLists and their getters return them live.
 * A builder can therefore create the report with the four-argument constructor and fill each list
 * in place through its getter. The setters instead put the caller's own list in place, so later
 * changes to that list show up here.
 */
package com.mivirel.reporting.dto.excel.edge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A report definition as the Excel add-in reads it: its row columns, prompts and drill-downs.
 */
public class EdgeReport implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long reportId;
	private String name;
	private String description;
	private Long businessObjectId;
	private List<ReportColumn> columns = new ArrayList<ReportColumn>();
	private List<ReportParameter> parameters = new ArrayList<ReportParameter>();
	private List<ReportDrillDown> drilldowns = new ArrayList<ReportDrillDown>();

	/**
	 * Leaves every scalar field null; the field initializers still create the three empty lists.
	 */
	public EdgeReport() {
	}

	/**
	 * Sets the four scalar fields only; the lists stay empty until filled through their getters or
	 * replaced by the setters.
	 */
	public EdgeReport(Long reportId, String name, String description, Long businessObjectId) {
		this.reportId = reportId;
		this.name = name;
		this.description = description;
		this.businessObjectId = businessObjectId;
	}

	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getBusinessObjectId() {
		return businessObjectId;
	}

	public void setBusinessObjectId(Long businessObjectId) {
		this.businessObjectId = businessObjectId;
	}

	public List<ReportColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<ReportColumn> columns) {
		this.columns = columns;
	}

	public List<ReportParameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<ReportParameter> parameters) {
		this.parameters = parameters;
	}

	public List<ReportDrillDown> getDrilldowns() {
		return drilldowns;
	}

	public void setDrilldowns(List<ReportDrillDown> drilldowns) {
		this.drilldowns = drilldowns;
	}

	/**
	 * Calls each element's toString through the three lists, so the output grows with the number
	 * of columns, prompts and drill-downs.
	 */
	@Override
	public String toString() {
		return "EdgeReport [reportId=" + reportId + ", name=" + name + ", description=" + description
				+ ", businessObjectId=" + businessObjectId + ", columns=" + columns + ", parameters=" + parameters
				+ ", drilldowns=" + drilldowns + "]";
	}

}
