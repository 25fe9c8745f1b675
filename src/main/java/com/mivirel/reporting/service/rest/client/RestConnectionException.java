/*
 * Unchecked exception for failed REST connections, thrown by OrbitRetrofitInterceptor with the
 * underlying IOException as the cause.
 */
package com.mivirel.reporting.service.rest.client;

public class RestConnectionException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public RestConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public RestConnectionException(String message){
		super(message);
	}

}
