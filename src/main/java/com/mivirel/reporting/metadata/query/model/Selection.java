package com.mivirel.reporting.metadata.query.model;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;

import java.io.Serializable;
import java.util.Map;

/**
 * A logical column selected by a query, with the aggregation applied to it.
 */
public class Selection implements Serializable {
	private static final long serialVersionUID = 1L;

	protected Category category;
	protected LogicalColumn logicalColumn;
	protected AggregationType aggregationType;
	/**
	 * Set when the query runs on the result of a base report: maps a column key or formula of the
	 * base report to the alias of its column in the base report's SQL.
	 */
	private Map<String, String> baseReportColumnsMap;

	public Selection(Category category, LogicalColumn logicalColumn, AggregationType aggregationType) {
		this.category = category;
		this.logicalColumn = logicalColumn;
		this.aggregationType = aggregationType;
	}

	public Category getCategory() {
		return category;
	}

	public LogicalColumn getLogicalColumn() {
		return logicalColumn;
	}

	public AggregationType getAggregationType() {
		return aggregationType;
	}

	/**
	 * The aggregation the SQL applies: the selection's own, or the column's default when the
	 * selection names none.
	 */
	public AggregationType getActiveAggregationType() {
		if (aggregationType != null) {
			return aggregationType;
		}
		Object columnAggregation = logicalColumn != null ? logicalColumn.getProperty("aggregation") : null; //$NON-NLS-1$
		if (columnAggregation instanceof AggregationType) {
			return (AggregationType) columnAggregation;
		}
		return AggregationType.NONE;
	}

	public Map<String, String> getBaseReportColumnsMap() {
		return baseReportColumnsMap;
	}

	public void setBaseReportColumnsMap(Map<String, String> baseReportColumnsMap) {
		this.baseReportColumnsMap = baseReportColumnsMap;
	}
}
