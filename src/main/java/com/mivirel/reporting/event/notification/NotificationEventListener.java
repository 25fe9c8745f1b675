/*
 * Receives OrbitNotificationEvent instances published through Spring's application event
 * mechanism, on the executor bean named eventTaskExecutor. Each event's type is logged at debug
 * level, then the event is passed to the handler the factory returns for the LOG handling type.
 */
package com.mivirel.reporting.event.notification;

import com.mivirel.reporting.event.EventListener;
import com.mivirel.reporting.event.notification.handler.NotificationHaldlerFactory;
import com.mivirel.reporting.event.notification.handler.NotificationHandlingType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class NotificationEventListener implements EventListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(NotificationEventListener.class);

	@Autowired
	private NotificationHaldlerFactory notificationHandlerFactory;

	@Async("eventTaskExecutor")
	@org.springframework.context.event.EventListener
	public void listen(OrbitNotificationEvent event) {
		processNitificationEvent(event);
	}

	private void processNitificationEvent(OrbitNotificationEvent event) {
		LOGGER.debug("Consumed notification event {}", event.getEventType());
		// The boolean that handle returns is discarded, so a handler's reported failure has no
		// effect here.
		notificationHandlerFactory.getHandler(NotificationHandlingType.LOG).handle(event);
	}
}
