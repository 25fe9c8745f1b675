/*
 * Checked exception, so callers have to catch or declare it. The second constructor keeps the
 * underlying cause.
 */
package com.mivirel.reporting.node.registry.exception;

/**
 * Failure while registering or deregistering a node.
 */
public class NodeRegistryException extends Exception {

	private static final long serialVersionUID = 1L;

	public NodeRegistryException(String message) {
		super(message);
	}

	public NodeRegistryException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
