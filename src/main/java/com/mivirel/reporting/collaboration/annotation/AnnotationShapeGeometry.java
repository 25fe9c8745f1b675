/*
 * Holds a shape's numeric parameters by name, in insertion order. Adding a name that already
 * exists replaces its value but keeps its original position, and getParameters returns the live
 * map rather than a copy.
 */
package com.mivirel.reporting.collaboration.annotation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AnnotationShapeGeometry implements Serializable {

    private static final long serialVersionUID = 1L;
    private Map<String, Double> parameters;

    public AnnotationShapeGeometry() {
        this.parameters = new LinkedHashMap<String, Double>();
    }

    public Map<String, Double> getParameters() {
        return parameters;
    }

    public void addShapeParameter(final String parameter, final Double parametervalue) {
        this.parameters.put(parameter, parametervalue);
    }
}
