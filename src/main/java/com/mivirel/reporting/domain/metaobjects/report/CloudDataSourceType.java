/*
 * Lists the cloud source kinds; each constant's getName value equals its own identifier.
 */
package com.mivirel.reporting.domain.metaobjects.report;

public enum CloudDataSourceType {
    NETSUITE("NETSUITE"),
    AMAZON("AMAZON"),
    GOOGLE("GOOGLE"),
    FUSION("FUSION"),
    NONE("NONE");
    

    private final String name;

    private CloudDataSourceType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
