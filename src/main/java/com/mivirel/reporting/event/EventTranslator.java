/*
 * Contract for objects that produce an EventContext through prepareContext.
 */
package com.mivirel.reporting.event;

public interface EventTranslator {

    EventContext prepareContext();
}
