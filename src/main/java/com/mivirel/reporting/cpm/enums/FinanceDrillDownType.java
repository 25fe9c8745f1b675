/*
 * Lists three drill-down types; getDrillDownType returns a string identical to the constant's own
 * name().
 */
package com.mivirel.reporting.cpm.enums;

public enum FinanceDrillDownType {
	FUSIONDRILLDOWN("FUSIONDRILLDOWN"),
	NETSUITEDRILLDOWN("NETSUITEDRILLDOWN"),
	EBSDRILLDOWN("EBSDRILLDOWN");
	
	final String drillDownType;
	
	FinanceDrillDownType(String drillDownType){
		this.drillDownType = drillDownType;
	}
	
	public String getDrillDownType(){
		return drillDownType;
	}
}
