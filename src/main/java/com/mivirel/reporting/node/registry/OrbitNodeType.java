/*
 * Names the node roles WEB, SCHEDULER and PUBLISHER; each constant's string equals its name, so
 * value, toString and name agree.
 */
package com.mivirel.reporting.node.registry;

public enum OrbitNodeType {
    WEB("WEB"),
    SCHEDULER("SCHEDULER"),
    PUBLISHER("PUBLISHER");

    private final String name;

    OrbitNodeType(String value) {
        this.name = value;
    }

    public String value() {
        return this.name;
    }

    public String toString() {
        return this.name;
    }

}
