package com.mivirel.reporting.dto.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One selected column of a query model: a logical column (with its category) or a formula, with
 * its aggregation and dimension. reportColumnId links it to the saved report column. Unknown JSON
 * properties are ignored, so a TransClientSelection converts to it directly.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientSelection implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long reportColumnId;
	private Long categoryId;
	private String categoryName;
	private Long logicalColumnId;
	/**
	 * Id of the calculation column this column refers to, if any.
	 */
	private Long referenceColumnId;
	private String name;
	private String description;
	private String formula;
	/**
	 * The AggregationType name, or "NONE".
	 */
	private String aggregation;
	/**
	 * The DimensionType name in upper case, for example "ROW" or "CALCULATION".
	 */
	private String dimension;
	/**
	 * Starts empty and is returned live; the setter keeps the passed map itself.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();
	private Map<String, Object> childProperties;
	private Map<String, Object> previousProperties;

	public Long getReportColumnId() {
		return reportColumnId;
	}

	public void setReportColumnId(Long reportColumnId) {
		this.reportColumnId = reportColumnId;
	}

	public Long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Long categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public Long getLogicalColumnId() {
		return logicalColumnId;
	}

	public void setLogicalColumnId(Long logicalColumnId) {
		this.logicalColumnId = logicalColumnId;
	}

	public Long getReferenceColumnId() {
		return referenceColumnId;
	}

	public void setReferenceColumnId(Long referenceColumnId) {
		this.referenceColumnId = referenceColumnId;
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

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public Map<String, Object> getChildProperties() {
		return childProperties;
	}

	public void setChildProperties(Map<String, Object> childProperties) {
		this.childProperties = childProperties;
	}

	public Map<String, Object> getPreviousProperties() {
		return previousProperties;
	}

	public void setPreviousProperties(Map<String, Object> previousProperties) {
		this.previousProperties = previousProperties;
	}

	@Override
	public String toString() {
		return "ClientSelection [reportColumnId=" + reportColumnId + ", categoryId=" + categoryId
				+ ", logicalColumnId=" + logicalColumnId + ", referenceColumnId=" + referenceColumnId + ", name="
				+ name + ", formula=" + formula + ", aggregation=" + aggregation + ", dimension=" + dimension
				+ ", properties=" + properties + "]";
	}
}
