/*
 * Holds one text in several languages as a map from locale key to string and picks which string to
 * show. getLocalizedString falls back to the "en" entry when the requested locale is blank or has
 * no non-blank text. getDefaultLocaleString feeds it the LOCALE setting of the logged-in user, or
 * uses "en" when no user is logged in. equals and hashCode depend only on the map.
 */
package com.mivirel.reporting.domain.metaobjects.business.types;

import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.security.SecurityUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class LocalizedString implements Serializable {
	private static final long serialVersionUID = 8214549012790547810L;

	public static final String DEFAULT_LOCALE = "en";

	private Map<String, String> localeStringMap;

	public LocalizedString() {
		this.localeStringMap = new HashMap<String, String>();
	}

	/**
	 * Keeps the given map itself rather than a copy, so later changes made through either
	 * reference show in both.
	 */
	public LocalizedString(Map<String, String> localeStringMap) {
		this.localeStringMap = localeStringMap;
	}

	public LocalizedString(String locale, String value) {
		this();
		this.localeStringMap.put(locale, value);
	}

	public String getDefaultLocaleString() {
		User user = SecurityUtils.loggedInUser();
		if (user != null) {
			String locale = user.getSettings() != null ? (String) (user.getSettings().get("LOCALE")) : null;
			return this.getLocalizedString(locale);
		} else {
			return getLocalizedString(DEFAULT_LOCALE);
		}
	}

	public void setDefaultLocaleString(String value) {
		this.setString(LocalizedString.DEFAULT_LOCALE, value);
	}

	public String getString(String locale) {
		return this.localeStringMap.get(locale);
	}

	/**
	 * Example: with {en=Sales, de=""}, asking for "de" finds a blank string and returns "Sales",
	 * and asking for "fr" finds nothing and also returns "Sales"; if "en" is absent the result is
	 * null.
	 */
	public String getLocalizedString(final String locale) {
		if (StringUtils.isBlank(locale)) {
			return getString(DEFAULT_LOCALE);
		} else {
			String str = getString(locale);
			if (StringUtils.isNotBlank(str))
				return str;
			else
				return getString(DEFAULT_LOCALE);
		}
	}

	public void setString(String locale, String string) {
		this.localeStringMap.put(locale, string);
	}

	/**
	 * Returns the map's live key view, so adding or removing locales later changes the returned
	 * set.
	 */
	public Set<String> getLocales() {
		return this.localeStringMap.keySet();
	}

	public Map<String, String> getLocaleStringMap() {
		return this.localeStringMap;
	}

	@Override
	public boolean equals(Object object) {
		if (object == null)
			return false;
		if (getClass() != object.getClass()) {
			return false;
		}
		LocalizedString l = (LocalizedString) object;
		return (l != null && this.localeStringMap.equals(l.getLocaleStringMap()));
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.localeStringMap);
	}

	/**
	 * Prints one locale=>text line per entry in the map's iteration order; an empty map gives an
	 * empty string.
	 */
	@Override
	public String toString() {
		if (this.localeStringMap != null && this.localeStringMap.size() > 0) {
			StringBuilder builder = new StringBuilder();

			Set<String> keys = this.localeStringMap.keySet();
			for (Object key : keys) {
				builder.append(key + "=>" + this.localeStringMap.get(key) + "\n");
			}

			return builder.toString();
		} else {
			return "";
		}
	}
}
