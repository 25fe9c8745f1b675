/*
 * Rectangle variant of AnnotationShape that pairs a geometry and a style, both fixed at
 * construction and returned as the same instances by the interface accessors and by the bean
 * getters. The type string starts as "rect". setType may change it, and calling type() puts it
 * back to "rect".
 */
package com.mivirel.reporting.collaboration.annotation;

import java.io.Serializable;

public class AnnotationRectangleShape implements AnnotationShape, Serializable {

    private static final long serialVersionUID = 1L;
    private final AnnotationShapeGeometry geometry;
    private final AnnotationShapeStyle style;
    private String type;

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    public AnnotationRectangleShape(final AnnotationShapeGeometry geometry, final AnnotationShapeStyle style) {
        this.geometry = geometry;
        this.style = style;
        this.type = "rect";
    }

    @Override
    public void type() {
        this.type = "rect";
    }

    @Override
    public AnnotationShapeGeometry geometry() {
        return geometry;
    }

    @Override
    public AnnotationShapeStyle style() {
        return style;
    }

    public AnnotationShapeGeometry getGeometry() {
        return geometry;
    }

    public AnnotationShapeStyle getStyle() {
        return style;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

}
