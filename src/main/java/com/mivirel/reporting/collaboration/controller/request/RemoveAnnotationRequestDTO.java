/*
 * Adds an annotation id to the shared AnnotationRequestDTO fields, naming the one annotation a
 * request targets.
 */
package com.mivirel.reporting.collaboration.controller.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Declared again here, so unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoveAnnotationRequestDTO extends AnnotationRequestDTO {
	
    private Long annotationId;

	public Long getAnnotationId() {
		return annotationId;
	}

	public void setAnnotationId(Long annotationId) {
		this.annotationId = annotationId;
	}
    
    
}
