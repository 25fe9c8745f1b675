package com.mivirel.reporting.publisher.util;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Unique ids for the names of generated files, temporary files, template keys and run ids.
 */
public final class PublisherUtil {

	/**
	 * Last value handed out, so two calls in the same millisecond still differ.
	 */
	private static final AtomicLong LAST_TIMESTAMP = new AtomicLong();

	private PublisherUtil() {
	}

	/**
	 * The current time in milliseconds, raised by one when that value was already given out, so
	 * every call in this JVM returns a larger value than the one before.
	 */
	public static Long getUniqueTimestamp() {
		long now = System.currentTimeMillis();
		return LAST_TIMESTAMP.updateAndGet(last -> Math.max(last + 1, now));
	}

	/**
	 * Digits only, so it can be read back with Long.valueOf.
	 */
	public static String generateUniqueNumericId() {
		return String.valueOf(getUniqueTimestamp());
	}

	/**
	 * A random id of 32 hex digits, for file names.
	 */
	public static String generateUniqueId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
