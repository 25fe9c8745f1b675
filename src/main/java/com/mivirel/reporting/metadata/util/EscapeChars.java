package com.mivirel.reporting.metadata.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Escapes text for the places it is written to: HTML, URLs, file and directory names.
 */
public class EscapeChars {

	/** Characters that no file system accepts in a name, plus control characters. */
	private static final String FILE_NAME_CHARS = "[\\\\/:*?\"<>|\\p{Cntrl}]";

	private EscapeChars() {
	}

	/**
	 * Escapes the characters that HTML reads as markup: &amp;, &lt;, &gt;, " and '. Null stays null.
	 */
	public static String forHTMLTag(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * URL-encodes the text (UTF-8) for use as one query parameter value.
	 */
	public static String forURL(String text) {
		return text == null ? null : URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	/**
	 * Same as forFileName(name, false, 0): characters that are not allowed in file names and spaces
	 * become '_'.
	 */
	public static String forFileName(String name) {
		return forFileName(name, false, 0);
	}

	/**
	 * Replaces the characters no file system accepts with '_'; spaces too unless keepSpaces. A
	 * positive maxLength cuts the result to that many characters. Null stays null.
	 */
	public static String forFileName(String name, boolean keepSpaces, int maxLength) {
		if (name == null) {
			return null;
		}
		String result = name.replaceAll(FILE_NAME_CHARS, "_");
		if (!keepSpaces) {
			result = result.replace(' ', '_');
		}
		if (maxLength > 0 && result.length() > maxLength) {
			result = result.substring(0, maxLength);
		}
		return result;
	}

	/**
	 * The escaped file name followed by "_" and the current time as yyyyMMddHHmmssSSS.
	 */
	public static String forFileNameWithTimeStamp(String name) {
		return forFileName(name) + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	/**
	 * A name usable as one directory level: escaped like a file name, with "." and ".." turned into
	 * "_" so it cannot point outside its parent.
	 */
	public static String forFileDirectory(String name) {
		String result = forFileName(name);
		if (result != null && result.matches("\\.+")) {
			result = result.replace('.', '_');
		}
		return result;
	}
}
