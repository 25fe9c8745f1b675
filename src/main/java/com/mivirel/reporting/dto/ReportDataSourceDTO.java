/*
 * Carries a report data source between layers: name, description, query executor name, selected
 * columns, logical model properties and business object id, all through plain accessors.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.dto.query.ClientSelection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportDataSourceDTO  implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private String name;
	private String description;
	private String queryExecutorName;
	
	/**
	 * Starts as an empty list, so getColumns returns a non-null list unless setColumns is given
	 * null; the list is passed by reference, not copied.
	 */
	private List<ClientSelection> columns = new ArrayList<>();
	/**
	 * Null until set; for Java serialization of this object the map and all its values must be
	 * serializable.
	 */
	private Map<String, Object> logicalModelProperties;
	private Long businessObjectId;
	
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
	public String getQueryExecutorName() {
		return queryExecutorName;
	}
	public void setQueryExecutorName(String queryExecutorName) {
		this.queryExecutorName = queryExecutorName;
	}
	public List<ClientSelection> getColumns() {
		return columns;
	}
	public void setColumns(List<ClientSelection> columns) {
		this.columns = columns;
	}
	public Map<String, Object> getLogicalModelProperties() {
		return logicalModelProperties;
	}
	public void setLogicalModelProperties(Map<String, Object> logicalModelProperties) {
		this.logicalModelProperties = logicalModelProperties;
	}
	public Long getBusinessObjectId() {
		return businessObjectId;
	}
	public void setBusinessObjectId(Long businessObjectId) {
		this.businessObjectId = businessObjectId;
	}
	
}
