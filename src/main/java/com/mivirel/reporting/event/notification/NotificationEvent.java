package com.mivirel.reporting.event.notification;

/**
 * Read-only view of a notification that exposes only the actor who raised it.
 */
public interface NotificationEvent {

	/**
	 * @return the actor who triggered the notification.
	 */
	String getActor();

}
