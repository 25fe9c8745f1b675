/*
 * Post author kinds USER and SYSTEM, each keeping a string equal to its name, returned by both
 * value() and toString().
 */
package com.mivirel.reporting.collaboration.enums;

public enum CollaborationThreadPostAuthorTypes {
    USER("USER"), SYSTEM("SYSTEM");

    private final String name;

    CollaborationThreadPostAuthorTypes(final String value) {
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
