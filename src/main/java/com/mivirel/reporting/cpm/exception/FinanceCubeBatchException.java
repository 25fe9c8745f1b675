/*
 * Checked exception for finance cube batch failures; it can carry a cause or an int code, but none
 * of its constructors takes both.
 */
package com.mivirel.reporting.cpm.exception;

public class FinanceCubeBatchException extends CpmBaseException{

    private static final long serialVersionUID = 1L;

    public FinanceCubeBatchException(final String msg) {
        super(msg);
    }

    public FinanceCubeBatchException(final String msg, final Throwable t) {
        super(msg, t);
    }

    public FinanceCubeBatchException(final String msg, final int code) {
        super(msg, code);
    }
}
