/*
 * The filter document's root, the FndFilter element, wrapping one GenericFilter bound by field
 * access. The nesting runs FndFilter, GenericFilter, FilterCriteriaRow, FilterCriteriaItem.
 */
package com.mivirel.reporting.cpm.segment.filter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="FndFilter")
@XmlAccessorType(XmlAccessType.FIELD)
public class FndFilter {
	
	private GenericFilter genericFilter;

	public GenericFilter getGenericFilter() {
		return genericFilter;
	}

	public void setGenericFilter(GenericFilter genericFilter) {
		this.genericFilter = genericFilter;
	}

	@Override
	public String toString() {
		return "FndFilter [GenericFilter = " + genericFilter + "]";
	}
	
	
}
