package com.mivirel.reporting.event;

import java.util.Date;

/**
 * Base of every event handed to EventPublisher: who raised it, when, a message and the event type
 * that the builder sets after construction.
 */
public abstract class Event {

    private final String actor;
    private final Date date;
    private final String message;
    private EventType eventType;

    protected Event(String actor, Date date, String message) {
        this.actor = actor;
        this.date = date;
        this.message = message;
    }

    public String getActor() {
        return actor;
    }

    public Date getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }
}
