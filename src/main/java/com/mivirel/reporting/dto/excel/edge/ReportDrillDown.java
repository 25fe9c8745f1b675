/*
 * Describes a drill-down link from a report column to another report, by the target report's id
 * and name and the source column's category, logical column and dimension, plus a list of
 * parameters passed to it. The parameter list has no initializer, so it stays null until set,
 * unlike the lists in the dashboard types.
 */
package com.mivirel.reporting.dto.excel.edge;

import java.io.Serializable;
import java.util.List;

public class ReportDrillDown implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long drillReportId;
	
	private String drillReportName;

	private String drillColumnName;

	private Long categoryId;

	private Long logicalColumnId;

	private String dimension;

	/**
	 * Null until setParameters is called, so callers must check it before they iterate or add to
	 * it.
	 */
	private List<DrillDownParameter> parameters;

	public Long getDrillReportId() {
		return drillReportId;
	}

	public void setDrillReportId(Long drillReportId) {
		this.drillReportId = drillReportId;
	}

	public String getDrillReportName() {
		return drillReportName;
	}

	public void setDrillReportName(String drillReportName) {
		this.drillReportName = drillReportName;
	}

	public String getDrillColumnName() {
		return drillColumnName;
	}

	public void setDrillColumnName(String drillColumnName) {
		this.drillColumnName = drillColumnName;
	}

	public Long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Long categoryId) {
		this.categoryId = categoryId;
	}

	public Long getLogicalColumnId() {
		return logicalColumnId;
	}

	public void setLogicalColumnId(Long logicalColumnId) {
		this.logicalColumnId = logicalColumnId;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public List<DrillDownParameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<DrillDownParameter> parameters) {
		this.parameters = parameters;
	}

	/**
	 * Prints the parameter list through the list's own toString, which calls toString on each
	 * parameter, or prints null if no list was set.
	 */
	@Override
	public String toString() {
		return "ReportDrillDown [drillReportId=" + drillReportId + ", drillReportName=" + drillReportName
				+ ", drillColumnName=" + drillColumnName + ", categoryId=" + categoryId + ", logicalColumnId="
				+ logicalColumnId + ", dimension=" + dimension + ", parameters=" + parameters + "]";
	}

}
