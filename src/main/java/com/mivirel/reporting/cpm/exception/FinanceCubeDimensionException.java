/*
 * Checked exception for finance cube dimension errors, passing the message with either a cause or
 * an int code through to CpmBaseException.
 */
package com.mivirel.reporting.cpm.exception;

public class FinanceCubeDimensionException extends CpmBaseException{

    private static final long serialVersionUID = 1L;

    public FinanceCubeDimensionException(final String msg) {
        super(msg);
    }

    public FinanceCubeDimensionException(final String msg, final Throwable t) {
        super(msg, t);
    }

    public FinanceCubeDimensionException(final String msg, final int code) {
        super(msg, code);
    }
}
