package com.mivirel.reporting.metadata.messages;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * The locale the metadata engine writes its texts and formulas in: the locale of the current
 * request, or the default locale outside of a request.
 */
public class LocaleHelper {

	private LocaleHelper() {
	}

	public static Locale getLocale() {
		return LocaleContextHolder.getLocale();
	}
}
