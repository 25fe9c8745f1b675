/*
 * Describes one column of a client query in portable form. It holds the display fields, formula,
 * aggregation and dimension as text, three object keys for the report column, category and logical
 * column, and a free-form property map. TransClientConstraint, TransClientOrder and TransDrilldown
 * each embed one to name the column they refer to.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin.query;

import java.util.HashMap;
import java.util.Map;

/**
 * Transfer form of a ClientSelection. The report column, category and logical column are held by
 * object key instead of database id, so import can resolve them in the target system.
 */
public class TransClientSelection {

	private String name;

	private String description;

	private String formula;

	private String aggregation;

	private String dimension;

	/**
	 * The three keys are plain strings, null until set; nothing here checks that they resolve to
	 * anything.
	 */
	private String reportColumnKey;

	private String categoryKey;

	private String logicalColumnKey;

	/**
	 * Starts empty and is returned live; the setter keeps the passed map itself.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();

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

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public String getAggregation() {
		return aggregation;
	}

	public void setAggregation(String aggregation) {
		this.aggregation = aggregation;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getReportColumnKey() {
		return reportColumnKey;
	}

	public void setReportColumnKey(String reportColumnKey) {
		this.reportColumnKey = reportColumnKey;
	}

	public String getCategoryKey() {
		return categoryKey;
	}

	public void setCategoryKey(String categoryKey) {
		this.categoryKey = categoryKey;
	}

	public String getLogicalColumnKey() {
		return logicalColumnKey;
	}

	public void setLogicalColumnKey(String logicalColumnKey) {
		this.logicalColumnKey = logicalColumnKey;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * Takes the map as given, null included. After setProperties(null), getProperties returns null
	 * instead of the empty default.
	 */
	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	@Override
	public String toString() {
		// Prints the property map through its own toString, so entries appear as key=value in the
		// map's iteration order.
		return "TransClientSelection [name=" + name + ", description=" + description + ", formula=" + formula
				+ ", aggregation=" + aggregation + ", dimension=" + dimension + ", reportColumnKey="
				+ reportColumnKey + ", categoryKey=" + categoryKey + ", logicalColumnKey=" + logicalColumnKey
				+ ", properties=" + properties + "]";
	}
}
