package com.mivirel.reporting.metadata.messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the texts of the metadata engine from the bundle
 * com/mivirel/reporting/metadata/messages/messages.properties, in the locale of the current request.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.mivirel.reporting.metadata.messages.messages"; //$NON-NLS-1$

	private Messages() {
	}

	/**
	 * Returns the text of the key with {0}, {1}, ... filled from params. An unknown key comes back
	 * as !key!.
	 */
	public static String getString(String key, Object... params) {
		try {
			String text = ResourceBundle.getBundle(BUNDLE_NAME, LocaleHelper.getLocale()).getString(key);
			return params == null || params.length == 0 ? text : MessageFormat.format(text, params);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * Returns the text of an error key prefixed with its error code, e.g.
	 * "ERROR_0002 - Function X expects 2 parameters" for PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS.
	 */
	public static String getErrorString(String key, Object... params) {
		String code = key.substring(key.lastIndexOf('.') + 1);
		int second = code.indexOf('_', code.indexOf('_') + 1);
		if (second > 0) {
			code = code.substring(0, second);
		}
		return code + " - " + getString(key, params); //$NON-NLS-1$
	}
}
