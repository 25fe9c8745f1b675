/*
 * Binds a filter name and one FilterCriteriaRow, mapped by field access. Nested inside FndFilter,
 * the element takes its name from the genericFilter field, so this root name applies only when the
 * class is the document root.
 */
package com.mivirel.reporting.cpm.segment.filter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="GenericFilter")
@XmlAccessorType(XmlAccessType.FIELD)
public class GenericFilter {
	private String filterName;
	private FilterCriteriaRow  filterCriteriaRow;
	public String getFilterName() {
		return filterName;
	}
	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}
	public FilterCriteriaRow getFilterCriteriaRow() {
		return filterCriteriaRow;
	}
	public void setFilterCriteriaRow(FilterCriteriaRow filterCriteriaRow) {
		this.filterCriteriaRow = filterCriteriaRow;
	}
	@Override
	public String toString() {
		// The row's toString nests every item's toString, so one call prints the whole filter
		// tree.
		return "GenericFilter [filterName = " + filterName + ", filterCriteriaRow = " + filterCriteriaRow + "]";
	}
	
	
}
