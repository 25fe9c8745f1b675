/*
 * Checked exception for finance report errors, forwarding a message with an optional int code or
 * cause to CpmBaseException.
 */
package com.mivirel.reporting.cpm.exception;

public class FinanceReportException extends CpmBaseException{

    private static final long serialVersionUID = 1L;
    
    public FinanceReportException(final String msg) {
        super(msg);
    }
    public FinanceReportException(final String msg, final int code) {
        super(msg, code);
    }

    public FinanceReportException(final String msg, final Throwable t) {
        super(msg, t);
    }
}
