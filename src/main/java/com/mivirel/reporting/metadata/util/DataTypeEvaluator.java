package com.mivirel.reporting.metadata.util;

import com.mivirel.reporting.domain.metaobjects.business.types.DataType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Finds the data type that fits all sample values of one column, and the date format they are
 * written in.
 */
public class DataTypeEvaluator {

	/**
	 * Blank values are skipped. All integers give INTEGER; integers and decimals give DECIMAL; all
	 * dates give DATE; dates and date-times give DATETIME; any other mix, or no value at all, gives
	 * STRING.
	 */
	public DataType evaluateDataType(List<String> values) {
		DataType result = null;
		if (values != null) {
			for (String value : values) {
				if (StringUtils.isBlank(value)) {
					continue;
				}
				DataType type = DataTypeDetector.getDataType(value.trim());
				if (result == null || result == type) {
					result = type;
				} else if (isPair(result, type, DataType.INTEGER, DataType.DECIMAL)) {
					result = DataType.DECIMAL;
				} else if (isPair(result, type, DataType.DATE, DataType.DATETIME)) {
					result = DataType.DATETIME;
				} else {
					return DataType.STRING;
				}
				if (result == DataType.STRING) {
					return result;
				}
			}
		}
		return result != null ? result : DataType.STRING;
	}

	private static boolean isPair(DataType a, DataType b, DataType first, DataType second) {
		return (a == first && b == second) || (a == second && b == first);
	}

	/**
	 * The first of DataTypeDetector's common date formats that reads every non-blank value, or null
	 * when none does.
	 */
	public static String getBestDateFormat(List<String> values) {
		if (values == null) {
			return null;
		}
		for (String mask : DataTypeDetector.getCommonDateFormats()) {
			DateTimeFormatter fmt = DateTimeFormat.forPattern(mask);
			boolean allParsed = false;
			for (String value : values) {
				if (StringUtils.isBlank(value)) {
					continue;
				}
				try {
					fmt.parseDateTime(value.trim());
					allParsed = true;
				} catch (IllegalArgumentException e) {
					allParsed = false;
					break;
				}
			}
			if (allParsed) {
				return mask;
			}
		}
		return null;
	}
}
