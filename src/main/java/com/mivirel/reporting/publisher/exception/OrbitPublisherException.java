/*
 * Checked exception for publishing failures, built from a message alone or from a message plus its
 * cause.
 */
package com.mivirel.reporting.publisher.exception;

public class OrbitPublisherException extends Exception {

    public OrbitPublisherException(String message) {
        super(message);
    }

    public OrbitPublisherException(String message, Throwable t) {
        super(message, t);
    }
}
