/*
 * Handles a notification event by logging its message at info level and reporting success. It
 * declares the LOG type, so the factory returns it for LOG requests.
 */
package com.mivirel.reporting.event.notification.handler.implementation;

import com.mivirel.reporting.event.notification.OrbitNotificationEvent;
import com.mivirel.reporting.event.notification.handler.NotificationEventHandler;
import com.mivirel.reporting.event.notification.handler.NotificationHandlingType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NotificationLogHandler implements NotificationEventHandler<OrbitNotificationEvent> {

	private static final Logger LOGGER = LoggerFactory.getLogger(NotificationLogHandler.class);

	@Override
	public boolean handle(OrbitNotificationEvent orbitNotificationEvent) {
		LOGGER.info("Notification was captured {}", orbitNotificationEvent.getMessage());
		// Returns true for every event; the listener does not read this result.
		return true;
	}

	@Override
	public NotificationHandlingType getType() {
		return NotificationHandlingType.LOG;
	}
}
