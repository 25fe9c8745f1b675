/*
 * Checked exception a patch throws to report failure, optionally wrapping the underlying cause.
 */
package com.mivirel.reporting.patch;

public class OrbitPatchExecutionException extends Exception{

	private static final long serialVersionUID = 1L;
	public OrbitPatchExecutionException(String message) {
		super(message);
	}
	public OrbitPatchExecutionException(String message, Throwable t) {
		super(message,t);
	}
}
