/*
 * Groups filter conditions under a filterCriteriaRow element. Through field access, each entry of
 * the array binds to a repeated child element named after the field.
 */
package com.mivirel.reporting.cpm.segment.filter;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="filterCriteriaRow")
@XmlAccessorType(XmlAccessType.FIELD)
public class FilterCriteriaRow {
	
	private FilterCriteriaItem[] filterCriteriaItem;
	

	public FilterCriteriaItem[] getFilterCriteriaItem() {
		return filterCriteriaItem;
	}

	public void setFilterCriteriaItem(FilterCriteriaItem[] filterCriteriaItem) {
		this.filterCriteriaItem = filterCriteriaItem;
	}

	@Override
	public String toString() {
		// Arrays.toString prints a null array as "null" and otherwise expands each item's
		// toString.
		return "FilterCriteriaRow [filterCriteriaItem = " + Arrays.toString(filterCriteriaItem) + "]";
	}
	
	
	
}
