/*
 * Contract for handling one event, returning a boolean from handle.
 */
package com.mivirel.reporting.event;

public interface EventHandler<T extends Event> {

    boolean handle(T event);
}
