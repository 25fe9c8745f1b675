/*
 * Checked exception for general finance cube errors; it extends CpmBaseException and passes the
 * message, code or cause straight up.
 */
package com.mivirel.reporting.cpm.exception;

public class FinanceCubeException extends CpmBaseException{

    private static final long serialVersionUID = 1L;

    public FinanceCubeException(final String msg) {
        super(msg);
    }

    public FinanceCubeException(final String msg, final int code) {
        super(msg, code);
    }

    public FinanceCubeException(final String msg, final Throwable t) {
        super(msg, t);
    }
}
