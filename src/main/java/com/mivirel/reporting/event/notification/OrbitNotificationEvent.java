/*
 * A concrete notification event whose date, message and actor are all held by the Event base
 * class.
 */
package com.mivirel.reporting.event.notification;

import com.mivirel.reporting.event.Event;

import java.util.Date;

public class OrbitNotificationEvent extends Event implements NotificationEvent {

	public OrbitNotificationEvent(Date date, String message, String actor) {
		// Event takes the actor first, so the arguments are passed in a different order.
		super(actor, date, message);
	}

}
