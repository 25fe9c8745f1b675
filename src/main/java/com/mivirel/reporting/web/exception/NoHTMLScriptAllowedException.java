/*
 * Checked exception signalling rejected HTML script content; RestExceptionHandler in this package
 * turns it into a 400 response carrying an ApiError.
 */
package com.mivirel.reporting.web.exception;

public class NoHTMLScriptAllowedException extends Exception { 
	
	private static final long serialVersionUID = 1L;
		
	public NoHTMLScriptAllowedException(String exceptionMessage) { 
		super(exceptionMessage); 
	} 
	
	public NoHTMLScriptAllowedException() { 
		super(); 
	} 
	
	public NoHTMLScriptAllowedException(String exceptionMessage,  Throwable throwable) { 
		super(exceptionMessage, throwable); 
       }

}
