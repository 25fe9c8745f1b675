/*
 * Checked exception for a refused file download; UnauthorisedFileDownloadExceptionHandler turns it
 * into a redirect to /unauthorized.
 */
package com.mivirel.reporting.web.exception;

public class UnauthorisedFileDownloadException extends Exception {
	
	private static final long serialVersionUID = 1L;
		
	public UnauthorisedFileDownloadException(String exceptionMessage) { 
		super(exceptionMessage); 
	}
	
	public UnauthorisedFileDownloadException(String exceptionMessage,  Throwable throwable) { 
		super(exceptionMessage, throwable); 
       }

}
