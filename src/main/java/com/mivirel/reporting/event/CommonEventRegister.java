/*
 * Builds an event from each builder in list order and hands it to the publisher.
 */
package com.mivirel.reporting.event;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommonEventRegister {
    @Autowired
    private EventPublisher orbitEventPublisher;

    public void register(List<EventBuilder<?>> schedBuilder) {
        for (EventBuilder<?> orbitEventBuilder : schedBuilder) {
            // An exception from build() is not caught here, so it ends the loop and later builders
            // are skipped.
            orbitEventPublisher.publishEvent(orbitEventBuilder.build());
        }
    }

}
