/*
 * A contract for handlers of OrbitNotificationEvent subtypes: handle processes one event and
 * returns a success flag, and getType names the handling type the factory selects by.
 */
package com.mivirel.reporting.event.notification.handler;

import com.mivirel.reporting.event.EventHandler;
import com.mivirel.reporting.event.notification.OrbitNotificationEvent;

public interface NotificationEventHandler<T extends OrbitNotificationEvent> extends EventHandler<T> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	boolean handle(T notificationEvent);

	/**
	 * @return the type
	 */
	NotificationHandlingType getType();

}
