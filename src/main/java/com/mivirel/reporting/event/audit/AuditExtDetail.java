package com.mivirel.reporting.event.audit;

/**
 * One change item beyond the three that fit into AuditDetail: a key with its old and new value.
 */
public class AuditExtDetail {
    private String key;
    private String oldValue;
    private String newValue;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }
}
