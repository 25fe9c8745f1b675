/*
 * Builds a single event from a builder and publishes it; if building throws, the error is logged
 * and the event is dropped.
 */
package com.mivirel.reporting.event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventRegister<T extends Event> {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventRegister.class);

    @Autowired
    private EventPublisher orbitEventPublisher;

    public void register(EventBuilder<T> eventBuilder) {

        LOGGER.info("Registering event of type {}", eventBuilder.getEventType());

        // Stays null when build throws, so the check below skips publishing; a builder that
        // returns null is skipped the same way.
        T build = null;
        try {
            build = eventBuilder.build();
        } catch (Exception e) {
            LOGGER.error("Error While registering event", e);
        }

        if (build != null) {
            orbitEventPublisher.publishEvent(build);
        }
    }
}
