package com.mivirel.reporting.security.config;

/**
 * The "enable" switch that every block under orbit.secure.vulnerability.mitigation carries.
 * Blocks bound through their constructor take it as a constructor argument; the blocks without
 * a constructor of their own bind it through the setter.
 */
public abstract class BaseOrbitHttpSecurity {

    private boolean enable;

    protected BaseOrbitHttpSecurity() {
    }

    protected BaseOrbitHttpSecurity(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
