/*
 * Fixed set of collaboration actions, each storing a string identical to its constant name and
 * returned by value() and toString().
 */
package com.mivirel.reporting.collaboration.enums;

public enum Action {
    CREATE("CREATE"), UPDATE("UPDATE"), REMOVE("REMOVE"), DELETE("DELETE"), ARCHIVE("ARCHIVE");
    private final String name;

    Action(final String value) {
        name = value;
    }

    public String value() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
