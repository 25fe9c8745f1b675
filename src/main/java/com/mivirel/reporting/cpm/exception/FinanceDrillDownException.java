/*
 * Checked exception declared by both IFinanceDrillDownService methods; it wraps a message with an
 * optional int code or cause.
 */
package com.mivirel.reporting.cpm.exception;

public class FinanceDrillDownException extends CpmBaseException{

    private static final long serialVersionUID = 1L;

    public FinanceDrillDownException(final String msg) {
        super(msg);
    }
    public FinanceDrillDownException(final String msg, final int code) {
        super(msg, code);
    }

    public FinanceDrillDownException(final String msg, final Throwable t) {
        super(msg, t);
    }
}
