package com.mivirel.reporting.metadata.util;

/**
 * Reads the usual spellings of a boolean value.
 */
public class BooleanComparator {

	private BooleanComparator() {
	}

	/**
	 * true, yes, y, t and 1 give TRUE; false, no, n, f and 0 give FALSE (any case, trimmed); anything
	 * else, including null, gives null.
	 */
	public static Boolean parseBoolean(String value) {
		if (value == null) {
			return null;
		}
		switch (value.trim().toLowerCase()) {
		case "true":
		case "yes":
		case "y":
		case "t":
		case "1":
			return Boolean.TRUE;
		case "false":
		case "no":
		case "n":
		case "f":
		case "0":
			return Boolean.FALSE;
		default:
			return null;
		}
	}
}
