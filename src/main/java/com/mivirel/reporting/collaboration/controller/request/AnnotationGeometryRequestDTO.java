/*
 * Holds a shape's position and size as the client sends them. The values are boxed Doubles, so an
 * omitted value is null rather than 0.
 */
package com.mivirel.reporting.collaboration.controller.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are ignored rather than rejected.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnnotationGeometryRequestDTO {

	private Double x;
	private Double y;
	private Double height;
	private Double width;

	public Double getX() {
		return x;
	}

	public void setX(Double x) {
		this.x = x;
	}

	public Double getY() {
		return y;
	}

	public void setY(Double y) {
		this.y = y;
	}

	public Double getHeight() {
		return height;
	}

	public void setHeight(Double height) {
		this.height = height;
	}

	public Double getWidth() {
		return width;
	}

	public void setWidth(Double width) {
		this.width = width;
	}
}
