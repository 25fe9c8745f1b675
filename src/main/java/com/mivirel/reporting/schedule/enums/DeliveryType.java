/*
 * Enum of delivery targets, each carrying a string value equal to its constant name, which
 * getValue returns.
 */
package com.mivirel.reporting.schedule.enums;

public enum DeliveryType {
    EMAIL("EMAIL"),
    FTP("FTP"),
    SFTP("SFTP"),
    S3("S3"),
    OCI_BUCKET("OCI_BUCKET"),
    LOCAL("LOCAL"),
    FAX("FAX"),
    PRINT ("PRINT");

    private final String value;

    public String getValue() {
        return this.value;
    }

    DeliveryType(String value) {
        this.value = value;
    }
}
