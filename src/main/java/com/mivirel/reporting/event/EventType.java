/*
 * Event categories that EventBuilder.getEventType reports, either AUDIT or NOTIFICATION.
 */
package com.mivirel.reporting.event;

public enum EventType {
    AUDIT, NOTIFICATION;
}
