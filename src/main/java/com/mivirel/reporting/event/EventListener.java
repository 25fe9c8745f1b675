/*
 * Empty marker interface implemented by the access and audit listener classes.
 */
package com.mivirel.reporting.event;

public interface EventListener {
}
