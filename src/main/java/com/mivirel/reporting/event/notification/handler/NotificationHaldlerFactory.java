/*
 * Picks a notification handler by handling type from the list of handler beans Spring injects. It
 * falls back to the separately injected default handler when none matches.
 */
package com.mivirel.reporting.event.notification.handler;

import com.mivirel.reporting.event.notification.OrbitNotificationEvent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NotificationHaldlerFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(NotificationHaldlerFactory.class);

	@Autowired
	private NotificationEventHandler<OrbitNotificationEvent> notificationLogHandler;

	@Autowired
	private List<NotificationEventHandler<OrbitNotificationEvent>> notificationHandlerImpls;

	public NotificationEventHandler<OrbitNotificationEvent> getHandler(NotificationHandlingType handlerType) {
		LOGGER.debug("Building handler for type {}", handlerType);
		// The first handler in list order whose getType equals the requested type wins. For
		// example, if EMAIL is requested and no registered handler declares EMAIL, no element
		// matches and notificationLogHandler is returned.
		return notificationHandlerImpls	.stream()
										.filter(impl -> impl.getType().equals(handlerType))
										.findFirst()
										.orElse(notificationLogHandler);
	}
}
