/*
 * Fluent builder that creates one Annotation from a source and a context at construction, applies
 * each call directly to that instance, and returns itself for chaining. build() returns that
 * instance without copying it, so calling build twice yields the same object, and later builder
 * calls still change an annotation already handed out.
 */
package com.mivirel.reporting.collaboration.annotation.builder;

import com.mivirel.reporting.collaboration.annotation.Annotation;
import com.mivirel.reporting.collaboration.annotation.AnnotationBadgetBoundData;
import com.mivirel.reporting.collaboration.annotation.AnnotationShape;

import java.util.Date;

public class AnnotationBuilder {

    private Annotation annotation;

    public AnnotationBuilder(String src, String context) {
        this.annotation = new Annotation(src, context);
    }

    public AnnotationBuilder buildAnnotationShape(AnnotationShape annotationShape) {
        this.annotation.addShapes(annotationShape);
        return this;
    }

    public AnnotationBuilder buildBadgetBoundData(AnnotationBadgetBoundData badgetBoundData) {
        this.annotation.setBadgetBoundData(badgetBoundData);
        return this;
    }

    public AnnotationBuilder text(String text) {
        this.annotation.setText(text);
        return this;
    }

    public AnnotationBuilder editable(boolean editable) {
        this.annotation.setEditable(editable);
        return this;
    }

    public AnnotationBuilder createdDate(Date createdDate) {
        this.annotation.setCreatedDate(createdDate);
        return this;
    }

    public Annotation build() {
        return annotation;
    }
}
