/*
 * Lists the date parts a derived date column can expose, each with a fixed string value. Most
 * values repeat the constant's name, while HOUR, MINUTE and SECOND carry a formula text over
 * [DAYDATE].
 */
package com.mivirel.reporting.services.datehierarchy;

public enum DateDimensionType {
	CALENDARYEAR("CALENDARYEAR"),LEAPYEAR("LEAPYEAR"),
	
	CALENDARQUARTER("CALENDARQUARTER"),
	
	CALENDARMONTH("CALENDARMONTH"),
	MONTHNAME("MONTHNAME"),
	MONTHSHORTNAME("MONTHSHORTNAME"),

	
	MONTHDAYS("MONTHDAYS"),
	MONTHDAY("MONTHDAY"),
	
	CALENDARWEEK("CALENDARWEEK"),
	MONTHWEEK("MONTHWEEK"),

	WEEKDAY("WEEKDAY"),
	YEARDAY("YEARDAY"),
	DAYNAME("DAYNAME"),
	DAYSHORTNAME("DAYSHORTNAME"),
	
	HOUR("HOUR([DAYDATE])"),
	MINUTE("MINUTE([DAYDATE])"),
	SECOND("SECOND([DAYDATE])"),
	MILLISECOND("MILLISECOND");
	

	private final String value;

	public String getValue() {
		return value;
	}

	DateDimensionType(String value) {
		this.value = value;
	}

}
