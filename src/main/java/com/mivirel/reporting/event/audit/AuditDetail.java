/*
 * Plain mutable bean of nine optional strings: three keys, three old values and three new values,
 * all null until set; an AuditEvent carries one as its detail.
 */
package com.mivirel.reporting.event.audit;

public class AuditDetail {
    /**
     * The fields are independent: nothing here checks that a key has a matching old or new value,
     * so any of them may stay null while others are set.
     */
    private String key1;
    private String key2;
    private String key3;
    private String oldValue1;
    private String oldValue2;
    private String oldValue3;
    private String newValue1;
    private String newValue2;
    private String newValue3;

    /**
     * Getters return the stored reference and setters replace it without validation, so nulls and
     * empty strings pass through unchanged.
     */
    public String getKey1() {
        return key1;
    }

    public void setKey1(String key1) {
        this.key1 = key1;
    }

    public String getKey2() {
        return key2;
    }

    public void setKey2(String key2) {
        this.key2 = key2;
    }

    public String getKey3() {
        return key3;
    }

    public void setKey3(String key3) {
        this.key3 = key3;
    }

    public String getOldValue1() {
        return oldValue1;
    }

    public void setOldValue1(String oldValue1) {
        this.oldValue1 = oldValue1;
    }

    public String getOldValue2() {
        return oldValue2;
    }

    public void setOldValue2(String oldValue2) {
        this.oldValue2 = oldValue2;
    }

    public String getOldValue3() {
        return oldValue3;
    }

    public void setOldValue3(String oldValue3) {
        this.oldValue3 = oldValue3;
    }

    public String getNewValue1() {
        return newValue1;
    }

    public void setNewValue1(String newValue1) {
        this.newValue1 = newValue1;
    }

    public String getNewValue2() {
        return newValue2;
    }

    public void setNewValue2(String newValue2) {
        this.newValue2 = newValue2;
    }

    public String getNewValue3() {
        return newValue3;
    }

    public void setNewValue3(String newValue3) {
        this.newValue3 = newValue3;
    }
}
