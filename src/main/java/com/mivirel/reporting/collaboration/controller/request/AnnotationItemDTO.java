/*
 * Mirrors Annotation's id, src, context, text, shapes and badge bounds, but as a mutable bean that
 * uses request DTOs for the nested parts. It has no editable, createdDate, createdBy or sequence
 * fields, so those values cannot come from this request.
 */
package com.mivirel.reporting.collaboration.controller.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * One annotation as the client's annotation tool sends it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnnotationItemDTO {

	/**
	 * Null when the client omits it.
	 */
	private Long id;
	private String src;
	private String context;
	private String text;
	/**
	 * Null when "shapes" is absent from the JSON, unlike Annotation's list, which is never null.
	 * Check for null before iterating.
	 */
	private List<AnnotationShapeRequestDTO> shapes;
	private AnnotationBadgetBoundRequestDTO badgetBoundData;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<AnnotationShapeRequestDTO> getShapes() {
		return shapes;
	}

	public void setShapes(List<AnnotationShapeRequestDTO> shapes) {
		this.shapes = shapes;
	}

	public AnnotationBadgetBoundRequestDTO getBadgetBoundData() {
		return badgetBoundData;
	}

	public void setBadgetBoundData(AnnotationBadgetBoundRequestDTO badgetBoundData) {
		this.badgetBoundData = badgetBoundData;
	}
}
