/*
 * Builds an OrbitNotificationEvent from an actor and message fixed when the builder is created.
 * The build step stamps the event with the current time and tags it with the NOTIFICATION event
 * type. initialize is a static shorthand for the constructor.
 */
package com.mivirel.reporting.event.notification;

import com.mivirel.reporting.event.EventBuilder;
import com.mivirel.reporting.event.EventType;

import java.util.Date;

public class OrbitNotificationEventBuilder implements EventBuilder<OrbitNotificationEvent> {

	private String actor;
	private String message;

	public OrbitNotificationEventBuilder(String actor, String message) {
		this.actor = actor;
		this.message = message;
	}

	public static OrbitNotificationEventBuilder initialize(String actor, String message) {
		return new OrbitNotificationEventBuilder(actor, message);
	}

	@Override
	public OrbitNotificationEvent build() {
		// Each build call creates a new event with a fresh timestamp, so one builder can produce
		// several events.
		OrbitNotificationEvent orbitNotificationEvent = new OrbitNotificationEvent(new Date(), message, actor);
		orbitNotificationEvent.setEventType(getEventType());
		return orbitNotificationEvent;
	}

	@Override
	public EventType getEventType() {
		return EventType.NOTIFICATION;
	}
}
