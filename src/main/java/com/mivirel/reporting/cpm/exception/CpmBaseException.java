/*
 * Base checked exception extended by the exception classes shown here, holding a message, an
 * optional cause and an int code; code is set only by the message-and-code constructor and is
 * otherwise 0.
 */
package com.mivirel.reporting.cpm.exception;

public class CpmBaseException extends Exception
{

    private static final long serialVersionUID = 1L;
    private int code;

    public CpmBaseException(final String msg) {
        super(msg);
    }

    public CpmBaseException(final String msg, final int code) {
        super(msg);
        this.code = code;
    }

    public CpmBaseException(final String msg, final Throwable t) {
        super(msg, t);
    }

    public int getCode() {
        return this.code;
    }
}
