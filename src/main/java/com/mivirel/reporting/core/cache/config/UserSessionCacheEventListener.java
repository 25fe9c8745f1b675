/*
 * Logs Ehcache events on the user-session cache at debug level, giving the event type and the old
 * and new session data.
 */
package com.mivirel.reporting.core.cache.config;

import com.mivirel.reporting.domain.session.UserSessionData;

import org.ehcache.event.CacheEvent;
import org.ehcache.event.CacheEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSessionCacheEventListener implements CacheEventListener<String, UserSessionData> {

	private static final Logger LOGGER = LoggerFactory.getLogger(UserSessionCacheEventListener.class);

	/**
	 * Only logs; the old value is null for a creation, and the new value is null for removals and
	 * expiries.
	 */
	@Override
	public void onEvent(CacheEvent<? extends String, ? extends UserSessionData> event) {
		LOGGER.debug("Cache Event : {}, Old Session Data : {}, New Session Data : {}", event.getType(),
				event.getOldValue(), event.getNewValue());
	}
}
