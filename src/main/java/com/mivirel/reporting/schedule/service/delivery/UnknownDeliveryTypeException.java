/*
 * Checked exception that DeliveryImplFactroy throws when none of its injected implementations
 * reports the requested delivery type; its constructors take a message, a cause, or both.
 */
package com.mivirel.reporting.schedule.service.delivery;

public class UnknownDeliveryTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnknownDeliveryTypeException(String msg) {
        super(msg);
    }

    public UnknownDeliveryTypeException(String msg, Throwable t) {
        super(msg, t);
    }

    public UnknownDeliveryTypeException(Throwable t) {
        super(t);
    }

}
