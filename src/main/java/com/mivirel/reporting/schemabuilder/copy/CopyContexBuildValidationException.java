/*
 * Checked exception that carries only a message and, optionally, an underlying cause. Because it
 * extends Exception, callers must catch it or declare it.
 */
package com.mivirel.reporting.schemabuilder.copy;

public class CopyContexBuildValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CopyContexBuildValidationException(String errorMessage) {
        super(errorMessage);
    }

    public CopyContexBuildValidationException(String errorMessage, Throwable err) {
        super(errorMessage, err);
    }

}
