/*
 * Callback receiving the Watchdog whose timeout occurred, through timeoutOccured.
 */
package com.mivirel.reporting.externalplugin.executor;

public interface TimeoutObserver {

	public void timeoutOccured(Watchdog w);
}
