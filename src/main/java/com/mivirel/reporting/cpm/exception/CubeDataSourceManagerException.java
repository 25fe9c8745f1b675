/*
 * Checked exception for cube data source manager errors; the code constructor sets what getCode
 * returns, while the other constructors leave it 0 and the cause constructor keeps the cause.
 */
package com.mivirel.reporting.cpm.exception;

public class CubeDataSourceManagerException extends CpmBaseException{

    private static final long serialVersionUID = 1L;

    public CubeDataSourceManagerException(final String msg) {
        super(msg);
    }

    public CubeDataSourceManagerException(final String msg, final int code) {
        super(msg, code);
    }

    public CubeDataSourceManagerException(final String msg, final Throwable t) {
        super(msg, t);
    }
}
