/*
 * start() runs this object on a new daemon thread, which does not keep the JVM alive. stop() sets
 * the flag and wakes the waiting thread through notifyAll. Observers are called on the watchdog
 * thread, not on the caller's.
 */
package com.mivirel.reporting.externalplugin.executor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its observers when the given time has passed since start() unless stop() came first.
 */
public class Watchdog implements Runnable {

	private final List<TimeoutObserver> observers = new CopyOnWriteArrayList<>();
	private final long timeout;
	private volatile boolean stopped;

	/**
	 * @param timeout milliseconds, at least 1
	 */
	public Watchdog(long timeout) {
		if (timeout < 1) {
			throw new IllegalArgumentException("timeout must not be less than 1.");
		}
		this.timeout = timeout;
	}

	public void addTimeoutObserver(TimeoutObserver to) {
		observers.add(to);
	}

	public void removeTimeoutObserver(TimeoutObserver to) {
		observers.remove(to);
	}

	protected final void fireTimeoutOccured() {
		// The copy-on-write list iterates over a snapshot, so an observer may add or remove
		// observers during this loop without a ConcurrentModificationException.
		for (TimeoutObserver observer : observers) {
			observer.timeoutOccured(this);
		}
	}

	public synchronized void start() {
		stopped = false;
		Thread t = new Thread(this, "WATCHDOG");
		t.setDaemon(true);
		t.start();
	}

	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	@Override
	public synchronized void run() {
		long until = System.currentTimeMillis() + timeout;
		long now;
		// Wakeups can come early, so the remaining time is recomputed on each pass: with a 5000 ms
		// timeout and a wakeup after 2000 ms, the next wait is 3000 ms.
		while (!stopped && until > (now = System.currentTimeMillis())) {
			try {
				// wait releases the monitor, which lets the synchronized stop() get in while run()
				// is waiting.
				wait(until - now);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		if (!stopped) {
			fireTimeoutOccured();
		}
	}
}
