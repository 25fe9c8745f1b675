/*
 * Contract for annotation shapes: a type hook plus geometry and style accessors.
 */
package com.mivirel.reporting.collaboration.annotation;

public interface AnnotationShape {
    public void type();

    public AnnotationShapeGeometry geometry();

    public AnnotationShapeStyle style();
}
