/*
 * Holds the temp.dir placeholder string for use in @Value injection.
 */
package com.mivirel.reporting.config;

public final class PropertyNames {

    public static final String TEMP_DIR = "${temp.dir}";

    private PropertyNames() {
    }
}
