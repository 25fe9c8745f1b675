package com.mivirel.reporting.metadata.util;

import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.metadata.messages.Messages;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The <code>DataTypeDetector</code> is a static-code class which can be used
 * to identify the most suitable data type for a string object of unknown data type.
 * It tries the types in this order:
 * <ol>
 *   <li>an integer
 *   <li>a decimal
 *   <li>a date
 *   <li>a date with time
 *   <li>a string
 * </ol>
 * Dates are recognised by trying each of the common date formats in turn.
 */
public class DataTypeDetector {

	/**
	 * Order matters: the first mask that parses the whole value wins. A winning mask containing
	 * "HH:mm" makes the value DATETIME instead of DATE. Month names in MMM and MMMM masks are
	 * parsed in the default locale.
	 */
	private static final String[] COMMON_DATE_FORMATS = new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSS Z",
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss",
			// European time format
			"dd/MM/yyyy HH:mm", "dd/MM/yyyy HH:mm:ss",
			"yyyy-MM-dd HH:mm",
			// US format with month first
			"MM-dd-yyyy", "MM.dd.yyyy", "MM/dd/yyyy",

			"yyyy-MM-dd", "yyyy-MMM-dd", "yyyy.MM.dd", "yyyy.MMM.dd", "yyyy/MM/dd", "yyyy/MMM/dd",

			"dd-MM-yyyy", "dd-MMM-yyyy", "dd-MMM-yy", "dd.MM.yyyy", "dd.MMM.yyyy", "dd/MM/yyyy", "dd/MMM/yyyy", "d MMMM yyyy", "yyyy-MM-dd", "dd-MMM-yyyy HH:mm:ss",
			"yyyy-MM-dd'T'HH:mm:ss.Z", };

	/**
	 * Accessor for the default date formats.
	 * @return the common date formats
	 */
	public static String[] getCommonDateFormats() {
		// Returns the array itself, so writes to it change detection for every caller.
		return COMMON_DATE_FORMATS;
	}

	/**
	 * Determines the data type of a string value.
	 *
	 * @param valueAsString string to be analyzed.
	 * @return the most suitable {@link DataType} representation for the string object.
	 */
	public static DataType getDataType(String valueAsString) {
		return getDataType(valueAsString, Locale.getDefault());
	}

	/**
	 * Determines the data type of a string value.
	 *
	 * @param valueAsString string to be analyzed.
	 * @param locale the locale; currently not used.
	 * @return the most suitable {@link DataType} representation for the string object.
	 */
	public static DataType getDataType(String valueAsString, Locale locale) {

		DataType returnType = null;

		boolean _booleanPossible = false;
		boolean _integerPossible = true;
		boolean _doublePossible = true;
		boolean _datePossible = true;
		// Make time possible until proven otherwise...
		boolean _timePossible = true;
		// Nulls are special, too

		boolean _nullPossible = false;

		// A null value ends as STRING.
		if (valueAsString == null) {
			_nullPossible = true;
		} else {

			// /////// DOUBLE OR INTEGER ///////
			// Is it a double?
			if (_doublePossible) {
				try {
					// Anything Double accepts counts as a number: "1e3" and "NaN" become DECIMAL,
					// because parseInt rejects them.
					Double.parseDouble(valueAsString);
				} catch (NumberFormatException e) {
					// Check for an alternative grouping separator
					String decimalString = null;
					// "1,234" passes after the commas are removed. It is still DECIMAL, not
					// INTEGER, because parseInt below sees the original text.
					if (valueAsString.contains(",")) {
						decimalString = valueAsString.replace(",", "");
						try {
							Double.parseDouble(decimalString);
						} catch (NumberFormatException e1) {
							// if not a decimal, then string
							_doublePossible = false;
							_integerPossible = false;
						}
					} else {
						// if not a decimal, then string
						_doublePossible = false;
						_integerPossible = false;
					}
				}

				if (_integerPossible) {
					try {
						// Values beyond int range, such as "3000000000", fall through to DECIMAL.
						Integer.parseInt(valueAsString);
					} catch (NumberFormatException e) {
						// if not an integer, then double or string
						_integerPossible = false;
					}
				}

				if (_integerPossible) {
					returnType = DataType.INTEGER;
				} else if (_doublePossible) {
					returnType = DataType.DECIMAL;
				}
			}

			// ///////// DATE / TIME ///////////
			String correctMask = null;
			// Dates are tried only for non-numbers, so an all-digit value such as "12345678" is
			// INTEGER even if a mask could read it.
			if (returnType == null && _datePossible) {
				DateTimeFormatter fmt = null;
				for (String mask : COMMON_DATE_FORMATS) {
					try {
						fmt = DateTimeFormat.forPattern(mask);
						fmt.parseDateTime(valueAsString);
						// Check should there be a time too
						if (StringUtils.contains(mask, "HH:mm")) {
							correctMask = mask;

							_timePossible = true;
							_datePossible = false;
						} else {
							_datePossible = true;
						}
						break;
					} catch (IllegalArgumentException iae) {
						// Reset on every failed mask; only a matching mask without a time part
						// leaves it true.
						_datePossible = false;
					}
				}
				if (_datePossible) {
					returnType = DataType.DATE;
				}
			}
			if (returnType == null && _timePossible) {
				try {
					DateTimeFormatter dtf;
					if (correctMask != null) {
						dtf = DateTimeFormat.forPattern(correctMask);
						// The matched time mask is parsed again as a local date-time; a failure
						// here leaves the value as STRING.
						dtf.parseLocalDateTime(valueAsString);
					} else {
						_timePossible = false;
					}
				} catch (IllegalArgumentException iae) {
					_timePossible = false;
				}
				if (_timePossible) {
					returnType = DataType.DATETIME;
				}
			}

			// TODO Add Boolean recognition.
		}

		// do nothing for booleans; default to string.
		return returnType != null ? returnType : DataType.STRING;
	}

	/**
	 * Parses the value as a double, retrying with all commas removed.
	 * @param valueAsString
	 * @return a parsed value as a Double, or <code>null</code> if not a decimal.
	 */
	public static Double parseDecimal(String valueAsString) {
		try {
			// A null argument throws NullPointerException from parseDouble rather than returning
			// null.
			return Double.parseDouble(valueAsString);
		} catch (NumberFormatException e) {
			try {
				return Double.parseDouble(valueAsString.replace(",", ""));
			} catch (NumberFormatException e1) {
				// if not a decimal, then string
				return null;
			}
		}
	}

	public static double parseDouble(String doubleStrIn) throws ParseException {

		// Replace all except a digit or dot or comma.
		doubleStrIn = doubleStrIn.replaceAll("[^\\d,\\.]++", "");

		// Dot as thousands separator and comma as decimal separator.
		if (doubleStrIn.matches(".+\\.\\d+,\\d+$")) {
			// replace dot with '' and replace comma with dot
			return Double.parseDouble(doubleStrIn.replaceAll("\\.", "").replaceAll(",", "."));
		}
		// Comma as thousands separator and dot as decimal separator.
		else if (doubleStrIn.matches(".+,\\d+\\.\\d+$")) {
			// Remove comma
			return Double.parseDouble(doubleStrIn.replaceAll(",", ""));
		}

		// Otherwise any comma is taken as the decimal separator.
		return Double.parseDouble(doubleStrIn.replaceAll(",", "."));
	}

	/**
	 * Parses the date part of the value with the first common date format that accepts it.
	 */
	private static LocalDate parseLocalDate(String valueAsString) {
		for (String mask : COMMON_DATE_FORMATS) {
			try {
				return DateTimeFormat.forPattern(mask).parseLocalDate(valueAsString);
			} catch (IllegalArgumentException iae) {
				// try the next mask
			}
		}
		throw new IllegalArgumentException(valueAsString);
	}

	/**
	 * Converts the string to a value of its detected data type.
	 *
	 * @param valueAsString
	 * @return the converted value, or <code>null</code> for a null input
	 */
	public static Object getValue(String valueAsString) {
		Object value = null;

		if (valueAsString != null) {
			// Detection runs again here, so each call pays for the full numeric and date-mask
			// checks.
			DataType type = getDataType(valueAsString, Locale.getDefault());
			switch (type) {
			case STRING:
				value = valueAsString;
				break;
			case BOOLEAN:
				value = BooleanComparator.parseBoolean(valueAsString);
				break;
			case INTEGER:
				value = Integer.parseInt(valueAsString);
				break;
			case DECIMAL:
				value = parseDecimal(valueAsString);
				break;
			case DATETIME:
				// The result is midnight of that day in the default time zone; the time of day is
				// not kept.
				LocalDate localDate = parseLocalDate(valueAsString);
				value = new Date(new DateTime(localDate.getYear(), localDate.getMonthOfYear(), localDate.getDayOfMonth(), 0, 0, 0, 0).getMillis());
				break;
			case DATE:
				localDate = parseLocalDate(valueAsString);
				value = new Date(new DateTime(localDate.getYear(), localDate.getMonthOfYear(), localDate.getDayOfMonth(), 0, 0, 0, 0).getMillis());
				break;
			default:
				throw new IllegalStateException(Messages.getErrorString("DataTypeDetector.ERROR_0001_UNSUPPORTED_COLUMN_TYPE", type));
			}
		}
		return value;
	}
}
