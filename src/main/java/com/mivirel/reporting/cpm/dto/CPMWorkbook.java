/*
 * Root of the JSON workbook: sheets and shared styles under the capitalised keys Sheets and
 * Styles.
 */
package com.mivirel.reporting.cpm.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class CPMWorkbook {
	
	@JsonProperty("Sheets")
	public List<CPMWorksheet> sheets;

	@JsonProperty("Styles")
	public List<CPMStyles> styles;
}
