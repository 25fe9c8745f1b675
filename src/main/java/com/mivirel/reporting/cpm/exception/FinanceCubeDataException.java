/*
 * Checked exception for finance cube data errors; a code passed in is returned by getCode, which
 * is 0 otherwise.
 */
package com.mivirel.reporting.cpm.exception;

public class FinanceCubeDataException extends CpmBaseException{

    private static final long serialVersionUID = 1L;

    public FinanceCubeDataException(final String msg, final Throwable t) {
        super(msg, t);
    }

    public FinanceCubeDataException(String msg) {
        super(msg);
    }

    public FinanceCubeDataException(final String msg, final int code) {
        super(msg, code);
    }
}
