/*
 * Lists the registry types, of which DB is the only one; value and toString both return its
 * string.
 */
package com.mivirel.reporting.node.registry;

public enum OrbitNodeRegistryType {
    DB("DB");

    private final String name;

    OrbitNodeRegistryType(String value) {
        this.name = value;
    }

    public String value() {
        return this.name;
    }

    public String toString() {
        return this.name;
    }

}
