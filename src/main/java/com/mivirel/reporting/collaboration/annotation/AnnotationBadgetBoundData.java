/*
 * Holds immutable badge bounds: all four Doubles are set once by the constructor and have no
 * setters. The class is Serializable because it is stored inside a serialized Annotation.
 */
package com.mivirel.reporting.collaboration.annotation;

import java.io.Serializable;

/**
 * The bounds of the badge that marks an annotation on its snapshot.
 */
public class AnnotationBadgetBoundData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Double top;
    private final Double bottom;
    private final Double left;
    private final Double right;

    /**
     * Stores the values as given. Any of them may be null, and nothing checks that top is at most
     * bottom or left at most right.
     */
    public AnnotationBadgetBoundData(Double top, Double bottom, Double left, Double right) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
    }

    public Double getTop() {
        return top;
    }

    public Double getBottom() {
        return bottom;
    }

    public Double getLeft() {
        return left;
    }

    public Double getRight() {
        return right;
    }
}
