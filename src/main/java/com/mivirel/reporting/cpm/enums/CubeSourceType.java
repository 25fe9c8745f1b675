/*
 * Lists three source types; getCubeSourceType returns a string identical to the constant's name().
 */
package com.mivirel.reporting.cpm.enums;

public enum CubeSourceType {
	FUSIONSOURCE("FUSIONSOURCE"),
	EBSSOURCE("EBSSOURCE"),
	NETSUITESOURCE("NETSUITESOURCE");
	
	final String cubeSourceType;
	
	CubeSourceType(String cubeSourceType){
		this.cubeSourceType = cubeSourceType;
	}
	
	public String getCubeSourceType(){
		return cubeSourceType;
	}
}
