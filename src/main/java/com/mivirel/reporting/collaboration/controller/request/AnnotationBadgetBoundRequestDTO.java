/*
 * Mutable, Jackson-bound counterpart of AnnotationBadgetBoundData, filled through setters. Each
 * bound stays null when the JSON omits it.
 */
package com.mivirel.reporting.collaboration.controller.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Extra JSON properties are dropped instead of failing deserialization of the whole request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnnotationBadgetBoundRequestDTO {

	private Double top;
	private Double bottom;
	private Double left;
	private Double right;

	public Double getTop() {
		return top;
	}

	public void setTop(Double top) {
		this.top = top;
	}

	public Double getBottom() {
		return bottom;
	}

	public void setBottom(Double bottom) {
		this.bottom = bottom;
	}

	public Double getLeft() {
		return left;
	}

	public void setLeft(Double left) {
		this.left = left;
	}

	public Double getRight() {
		return right;
	}

	public void setRight(Double right) {
		this.right = right;
	}
}
