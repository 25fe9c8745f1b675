/*
 * Two upload kinds, DOCUMENT and SNAPSHOT, whose strings match the same-named constants of
 * CollaborationThreadPostTypes and are returned by value() and toString().
 */
package com.mivirel.reporting.collaboration.enums;

public enum UploadPostTypeEnum {
    DOCUMENT("DOCUMENT"),
    SNAPSHOT("SNAPSHOT");

    private final String name;

    UploadPostTypeEnum(final String value) {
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
