/*
 * One output line: column values in the order they were added. Exporters write them as text.
 */
package com.mivirel.reporting.exportfwk.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Row {
	
	List<Column<?>> columnValues;
	
	public Row() {
		this.columnValues = new ArrayList<>();
	}

	public void setColumnValues(List<Column<?>> columnValues) {
		this.columnValues = columnValues;
	}
	
	public void addColumnValue(Column<?> columnValue) {
		this.columnValues.add(columnValue);
	}
	
	public String[] rowAsStringArray(){
		 // Each cell's text comes from calling toString on its column's value.
		 return columnValues.stream().map(cv -> cv.getValue().toString()).collect(Collectors.toList()).toArray(new String[0]);
	}
	
	
	
	

}
