/*
 * Checked exception that holds a message and an optional cause, both passed unchanged to
 * Exception, so any method that throws it must declare it.
 */
package com.mivirel.reporting.schemabuilder.copy;

public class CopyNotSupportedOnDatasourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public CopyNotSupportedOnDatasourceException(String errorMessage) {
        super(errorMessage);
    }

    public CopyNotSupportedOnDatasourceException(String errorMessage, Throwable err) {
        super(errorMessage, err);
    }

}
