/*
 * Forwards each event to Spring's application event publisher, logging the event's type first.
 */
package com.mivirel.reporting.event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class EventPublisher {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventPublisher.class);

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * With Spring async support on, a call through the proxy runs on the executor bean named
     * eventTaskExecutor, so callers return without waiting for listeners.
     */
    @Async("eventTaskExecutor")
    public void publishEvent(Event event) {
        LOGGER.info("Publishing orbit audit event {}", event.getEventType());
        applicationEventPublisher.publishEvent(event);
    }
}
