/*
 * Jackson-mapped spreadsheet cell holding a type label, an untyped value and an integer style.
 */
package com.mivirel.reporting.cpm.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CPMCell {

	@JsonProperty("type")
	public String type;
	
	@JsonProperty("value")
	public Object value;
	
	@JsonProperty("style")
	public int style;

}
