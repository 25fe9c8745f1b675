/*
 * Describes one annotation shape as a type string plus nested geometry and style objects, each
 * mapped from JSON through its getter and setter.
 */
package com.mivirel.reporting.collaboration.controller.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Extra JSON fields are ignored rather than rejected.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnnotationShapeRequestDTO {

	/**
	 * A plain string with no enum or validation here.
	 */
	private String type;
	private AnnotationGeometryRequestDTO geometry;
	private AnnotationStyleRequestDTO style;
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public AnnotationGeometryRequestDTO getGeometry() {
		return geometry;
	}
	public void setGeometry(AnnotationGeometryRequestDTO geometry) {
		this.geometry = geometry;
	}
	public AnnotationStyleRequestDTO getStyle() {
		return style;
	}
	public void setStyle(AnnotationStyleRequestDTO style) {
		this.style = style;
	}
	
}
