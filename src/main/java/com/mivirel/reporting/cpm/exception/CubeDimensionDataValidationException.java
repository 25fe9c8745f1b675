/*
 * Checked exception for cube dimension data validation failures, built from a message plus either
 * an int code, read back through getCode, or a cause.
 */
package com.mivirel.reporting.cpm.exception;

public class CubeDimensionDataValidationException extends CpmBaseException{

    private static final long serialVersionUID = 1L;

    public CubeDimensionDataValidationException(final String msg) {
        super(msg);
    }

    public CubeDimensionDataValidationException(final String msg, final int code) {
        super(msg, code);
    }

    public CubeDimensionDataValidationException(final String msg, final Throwable t) {
        super(msg, t);
    }
}
