/*
 * Jackson-mapped cell style covering font, fill, alignment, border and number-format settings,
 * plus an integer index field.
 */
package com.mivirel.reporting.cpm.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CPMStyles {
	
	@JsonProperty("index")
	public int index;
	
	@JsonProperty("wraptext")
	public boolean wraptext;
	
	@JsonProperty("italic")
	public boolean italic;
	
	@JsonProperty("underline")
	public int underline;
	
	@JsonProperty("fontsize")
	public int fontsize;
	
	@JsonProperty("color")
	public String color;
	
	@JsonProperty("fillcolor")
	public String fillcolor;
	
	@JsonProperty("alignment")
	public int alignment;
	
	@JsonProperty("verticalalignment")
	public int verticalalignment;
	
	@JsonProperty("border_bottom")
	public int border_bottom;
	
	@JsonProperty("border_top")
	public int border_top;
	
	@JsonProperty("border_right")
	public int border_right;
	
	@JsonProperty("border_left")
	public int border_left;
	
	@JsonProperty("border_bottom_color")
	public String border_bottom_color;
	
	@JsonProperty("border_top_color")
	public String border_top_color;
	
	@JsonProperty("border_right_color")
	public String border_right_color;
	
	@JsonProperty("border_left_color")
	public String border_left_color;
	
	@JsonProperty("formatstring")
	public String formatstring;
}
