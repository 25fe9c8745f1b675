package com.mivirel.reporting.event.audit.build;

/**
 * One changed property of an audited object: its key with the old and the new value.
 */
public class AuditEventContextChangeItem {
    private String key;
    private String oldValue;
    private String newValue;

    public AuditEventContextChangeItem() {
    }

    /**
     * A value without a previous one, as recorded for created or executed objects.
     */
    public AuditEventContextChangeItem(String key, String newValue) {
        this(key, null, newValue);
    }

    public AuditEventContextChangeItem(String key, String oldValue, String newValue) {
        this.key = key;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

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
