/*
 * Jackson-mapped size and outline level; CPMWorksheet uses it for both columns and rows.
 */
package com.mivirel.reporting.cpm.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CPMColumn {

	@JsonProperty("size")
	public float size;
	
	@JsonProperty("outlinelevel")
	public int outlinelevel;

}
