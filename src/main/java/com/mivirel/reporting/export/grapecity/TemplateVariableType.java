package com.mivirel.reporting.export.grapecity;

/**
 * Names the Excel templates and YARG reports share: the sheets of a template, the defined names
 * (YARG bands) that mark where the report name, table header and data go (their cell styles are
 * the name plus "Style"), the default bands of a published report, and the query model property
 * holding the user's settings.
 */
public enum TemplateVariableType {
	SheetOutput("ReportOutput"),
	SheetRawData("RawData"),
	SheetPivotConfig("PivotConfig"),
	ReportHeader("ReportHeader"),
	TableHeader("TableHeader"),
	ReportData("ReportData"),
	ReportName("ReportName"),
	ReportInfo("ReportInfo"),
	ParametersHeader("ParametersHeader"),
	ParametersData("ParametersData"),
	ParameterInfo("ParametersInfo"),
	GeneratedDate("GeneratedDate"),
	USER_INFO_SETTINGS("userInfoSettings");

	private final String value;

	TemplateVariableType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
