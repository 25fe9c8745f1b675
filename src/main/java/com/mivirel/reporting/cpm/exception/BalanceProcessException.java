/*
 * Checked exception for balance processing failures, carrying a message and optionally a cause;
 * its code always stays 0.
 */
package com.mivirel.reporting.cpm.exception;

public class BalanceProcessException extends CpmBaseException{

    private static final long serialVersionUID = 1L;

    public BalanceProcessException(String msg) {
        super(msg);
    }
    public BalanceProcessException(String msg, Throwable t)  {
        super(msg, t);
    }
}
