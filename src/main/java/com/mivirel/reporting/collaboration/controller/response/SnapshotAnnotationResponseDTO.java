/*
 * Wraps the annotations of a snapshot for the response. The list is null until set and is stored
 * as passed, not copied.
 */
package com.mivirel.reporting.collaboration.controller.response;

import com.mivirel.reporting.collaboration.annotation.Annotation;
import java.io.Serializable;
import java.util.List;

public class SnapshotAnnotationResponseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Annotation> annotations;

	public List<Annotation> getAnnotations() {
		return annotations;
	}

	public void setAnnotations(List<Annotation> annotations) {
		this.annotations = annotations;
	}
}
