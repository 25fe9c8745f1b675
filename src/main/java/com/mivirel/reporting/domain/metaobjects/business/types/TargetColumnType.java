/*
 * Says whether a target column maps to a plain column or to a formula.
 */
package com.mivirel.reporting.domain.metaobjects.business.types;

public enum TargetColumnType {
	COLUMN("column"),
	FORMULA("formula");
	
	private final String code;
	
	private TargetColumnType(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return this.code;
	}
	
	/**
	 * Accepts only all-lowercase or all-uppercase spellings, so "Column" returns null; a null code
	 * throws NullPointerException at the switch.
	 */
	public static TargetColumnType getEnum(String code) {
		switch(code) {
			case "column":
			case "COLUMN":
				return TargetColumnType.COLUMN;
				
			case "formula":
			case "FORMULA":
				return TargetColumnType.FORMULA;
		}
		
		return null;
	}
}
