/*
 * One named sheet whose cells, columns and rows are maps keyed by strings; rows reuse CPMColumn
 * for size and outline level.
 */
package com.mivirel.reporting.cpm.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class CPMWorksheet {
	
	@JsonProperty("name")
	public String name;
	
	@JsonProperty("data")
	public Map<String, CPMCell> data;
	
	@JsonProperty("columns")
	public Map<String, CPMColumn> columns;
	
	@JsonProperty("rows")
	public Map<String, CPMColumn> rows;
	

}
