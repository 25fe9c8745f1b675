/*
 * Carries a single nullable source connection id as an AuthDefinition, with a no-argument
 * constructor so it can be created empty and filled in later.
 */
package com.mivirel.reporting.domain.security;

public class FusionAuthDefinition implements AuthDefinition {
    private static final long serialVersionUID = 1L;

    private Long sourceConnectionId;

    public FusionAuthDefinition() {

    }

    public Long getSourceConnectionId() {
        return sourceConnectionId;
    }

    public void setSourceConnectionId(Long sourceConnectionId) {
        this.sourceConnectionId = sourceConnectionId;
    }
}
