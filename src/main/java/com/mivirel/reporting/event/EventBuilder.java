/*
 * Contract for objects that create an event and report its type.
 */
package com.mivirel.reporting.event;

public interface EventBuilder<T extends Event> {

    T build();

    EventType getEventType();
}
