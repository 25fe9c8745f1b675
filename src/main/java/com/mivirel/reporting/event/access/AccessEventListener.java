/*
 * Logs each handled servlet request event's description at trace level.
 */
package com.mivirel.reporting.event.access;

import com.mivirel.reporting.event.EventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.web.context.support.ServletRequestHandledEvent;

public class AccessEventListener implements EventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccessEventListener.class);

    /**
     * With Spring async support on, proxied calls run on the executor bean named
     * auditTaskExecutor, separate from the eventTaskExecutor used by EventPublisher.
     */
    @Async("auditTaskExecutor")
    public void listen(ServletRequestHandledEvent event) {
        LOGGER.trace("Orbit access event occurred {} ", event.getDescription());
    }
}
