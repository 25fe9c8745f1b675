/*
 * Handling types that a notification handler can declare and be selected by.
 */
package com.mivirel.reporting.event.notification.handler;

public enum NotificationHandlingType {

	LOG, EMAIL;

}
