package com.mivirel.reporting.metadata.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class implements tokenizer function for CSV files. It supports different
 * type of separators. And can also consider quates.
 */
public class CSVTokenizer implements Enumeration {
	/**
	 * string representation of one record. Please note that this can have
	 * multiple lines in case quate is used.
	 */
	private String record;
	private String separator;
	private String quate;
	private int currentIndex;
	/**
	 * True until the first token is read; every later token first skips the separator that ends
	 * the previous token.
	 */
	private boolean beforeStart;

	public static final String SEPARATOR_COMMA = ",";
	public static final String SEPARATOR_TAB = "\t";
	public static final String SEPARATOR_SPACE = " ";

	public static final String DOUBLE_QUATE = "\"";
	public static final String SINGLE_QUATE = "'";

	/**
	 *
	 * @param aString
	 *            string representation of single record. Please note that this
	 *            can have multiple lines in case quate is used.
	 * @param theSeparator
	 *            Separator characters. like SEPARATOR_COMMA.
	 * @param theQuate
	 *            Quate which is going to be used to enclose string values
	 */

	public CSVTokenizer(final String aString, final String theSeparator, final String theQuate) {
		this(aString, theSeparator, theQuate, true);

	}

	/**
	 *
	 * @param aString
	 *            string representation of single record. Please note that this
	 *            can have multiple lines in case quate is used.
	 * @param theSeparator
	 *            Separator characters. like SEPARATOR_COMMA.
	 * @param theQuate
	 *            Quate which is going to be used to enclose string values
	 * @param trim
	 *            Specifies if the input string has to be trimmed of any
	 *            trailing spaces.
	 */
	public CSVTokenizer(final String aString, final String theSeparator, final String theQuate, final boolean trim) {
		// The quate may be null, which turns quote handling off, but the record and the separator
		// may not.
		if (aString == null) {
			throw new NullPointerException("The given string is null");
		}
		if (theSeparator == null) {
			throw new NullPointerException("The given separator is null");
		}
		if (trim) {
			record = trimKeepingSeparator(aString, theSeparator);
		} else {
			record = aString;
		}

		separator = theSeparator;
		quate = theQuate;

		currentIndex = 0;
		beforeStart = true;
	}

	/**
	 *
	 * @param aString
	 *            string representation of one record. Please note that this
	 *            can have multiple lines in case quates are used.
	 * @param theSeparator
	 *            Separator characters. like SEPARATOR_COMMA.
	 */
	public CSVTokenizer(final String aString, final String theSeparator) {
		this(aString, theSeparator, DOUBLE_QUATE);
	}

	/**
	 *
	 * @param aString
	 *            string representation of one record. Please note that this
	 *            can have multiple lines in case quates are used.
	 */
	public CSVTokenizer(final String aString) {
		this(aString, SEPARATOR_COMMA, DOUBLE_QUATE, true);
	}

	/**
	 *
	 * @param aString
	 *            string representation of one record. Please note that this
	 *            can have multiple lines in case quates are used.
	 * @param trim
	 *            Specifies if the input string has to be trimmed of any
	 *            trailing spaces.
	 */
	public CSVTokenizer(final String aString, final boolean trim) {
		this(aString, SEPARATOR_COMMA, DOUBLE_QUATE, trim);
	}

	/**
	 *
	 * @return true if there are more tokens.
	 */
	public boolean hasMoreTokens() {
		// An empty record yields no tokens at all, not one empty token. A trailing separator
		// yields a final empty token: "a," gives "a" and "".
		return currentIndex < record.length();
	}

	/**
	 *
	 * @return the next token in the string.
	 * @throws NoSuchElementException
	 *             if no more tokens are left.
	 * @throws IllegalArgumentException
	 *             if a quate start, but it does not stop in the same line.
	 */
	public String nextToken() throws NoSuchElementException, IllegalArgumentException {
		if (!hasMoreTokens()) {
			throw new NoSuchElementException();
		}
		if (!beforeStart) {
			// currentIndex sits on the separator left by the previous call. After
			// nextToken(String), the new separator's length is what gets skipped here.
			currentIndex += separator.length();
		} else {
			beforeStart = false;
		}

		if ((quate != null) && (record.startsWith(quate, currentIndex))) {
			final int quateLength = quate.length();
			int start = currentIndex + quateLength;
			int end;

			final StringBuilder b = new StringBuilder();

			while (true) {
				// Example: the record "a""b",c gives the token a"b, then c.
				end = record.indexOf(quate, start);
				if (end < 0) {
					// A quate that opens a token but is never closed in the rest of the record is
					// rejected.
					throw new IllegalArgumentException("Illegal format");
				}
				if (record.startsWith(quate, end + 1)) {
					// two consecutive quates mean a quate. To the next quate
					b.append(record.substring(start, end + 1));
					start = end + quateLength * 2;
				} else {
					// we reached the end
					break;
				}
			}

			b.append(record.substring(start, end));
			// Leaves the index just past the closing quate, where the next call expects a
			// separator.
			currentIndex = end + 1;
			return b.toString();
		}
		// no quates
		final int end = record.indexOf(separator, currentIndex);
		if (end >= 0) {
			final int start = currentIndex;
			final String token = record.substring(start, end);
			// The separator is not consumed here; the next call skips it.
			currentIndex = end;
			return token;

		} else {// no more separators
			final int start = currentIndex;
			final String token = record.substring(start);
			// No separator remains, so the rest of the record is the last token.
			currentIndex = record.length();
			return token;
		}
	}

	/**
	 *
	 * Next token with the given separator. This is used for example if the
	 * separator can change in a file.
	 *
	 * @return the next token in the string.
	 * @throws NoSuchElementException
	 *             if no more tokens are left.
	 * @throws IllegalArgumentException
	 *             if a quate start, but it does not stop in the same line.
	 */
	public String nextToken(final String theSeparator) {
		// The new separator stays in effect for all later calls.
		separator = theSeparator;
		return nextToken();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Enumeration#hasMoreElements()
	 */
	@Override
	public boolean hasMoreElements() {
		return hasMoreTokens();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Enumeration#nextElement()
	 */
	@Override
	public Object nextElement() {
		return nextToken();
	}

	/**
	 *
	 * @return number of tokens available. The current position in the record
	 *         is preserved.
	 */
	public int countTokens() {
		// Does a full tokenizing pass, counting from the current position, and then restores the
		// position.
		int count = 0;
		final int preserve = currentIndex;

		final boolean preserveStart = beforeStart;
		while (hasMoreTokens()) {
			nextToken();
			count++;
		}
		currentIndex = preserve;
		beforeStart = preserveStart;
		return count;
	}

	/**
	 *
	 * @return The quate string used in the tokenizer. If this is set to null,
	 *         quates are ignored.
	 */
	public String getQuate() {
		return quate;
	}

	/**
	 *
	 * @param quate
	 *            the quate string to be used in the tokenizer. if this is set
	 *            to null, quates are ignored.
	 */
	public void setQuate(final String quate) {
		// Takes effect from the next token onward.
		this.quate = quate;
	}

	/**
	 * Tokenizes the string and returns all the tokens as an array.
	 * @return array of string representing all the tokens in the string
	 */
	public String[] toArray() {
		// Consumes the tokenizer from its current position; afterwards hasMoreTokens is false.
		final ArrayList<String> retval = new ArrayList<String>(20);
		while (this.hasMoreElements()) {
			retval.add(this.nextToken());
		}
		return retval.toArray(new String[0]);
	}

	/**
	 * Trims leading and trailing whitespace like String.trim, but keeps any character that is part
	 * of the separator, so empty first or last fields are preserved.
	 */
	private static String trimKeepingSeparator(final String s, final String sep) {
		int start = 0;
		int end = s.length();
		while (start < end && s.charAt(start) <= ' ' && sep.indexOf(s.charAt(start)) < 0) {
			start++;
		}
		while (end > start && s.charAt(end - 1) <= ' ' && sep.indexOf(s.charAt(end - 1)) < 0) {
			end--;
		}
		return s.substring(start, end);
	}

}
