/*
 * Adds one AnnotationItemDTO payload to the thread, snapshot, filter and action fields inherited
 * from AnnotationRequestDTO.
 */
package com.mivirel.reporting.collaboration.controller.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SaveAnnotationRequestDTO extends AnnotationRequestDTO {

    /**
     * Null if the body has no annotation object.
     */
    private AnnotationItemDTO annotation;

	public AnnotationItemDTO getAnnotation() {
		return annotation;
	}

	public void setAnnotation(AnnotationItemDTO annotation) {
		this.annotation = annotation;
	}


	
}
