/*
 * Holds a shape's style settings as string name–value pairs, in insertion order. A repeated name
 * overwrites the earlier value in place, and getStyles returns the same map that addShapeStyles
 * writes to.
 */
package com.mivirel.reporting.collaboration.annotation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AnnotationShapeStyle implements Serializable {

    private static final long serialVersionUID = 1L;
    private Map<String, String> styles;

    public AnnotationShapeStyle() {
        this.styles = new LinkedHashMap<String, String>();
    }

    public Map<String, String> getStyles() {
        return styles;
    }

    public void addShapeStyles(final String parameter, final String parametervalue) {
        this.styles.put(parameter, parametervalue);
    }
}
