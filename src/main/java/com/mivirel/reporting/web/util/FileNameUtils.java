/*
 * Builds an export file name from a format string with placeholders. The placeholders cover the
 * report name (optionally cut to a length), the process and report ids, download-time and run-time
 * dates with a date pattern, and a random alphanumeric run of a given length.
 * getReportFormattedName applies the substitutions in a fixed order, each helper taking the string
 * the previous one returned, then passes the result through EscapeChars.forFileName. Any exception
 * along the way yields the escaped bare report name instead.
 */
package com.mivirel.reporting.web.util;

import com.mivirel.reporting.metadata.FileNameModel;
import com.mivirel.reporting.metadata.util.EscapeChars;
import com.mivirel.reporting.services.util.RandomUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileNameUtils {

	private static final Logger logger = LoggerFactory.getLogger(FileNameUtils.class);

	private static String tagReportname = "{REPORTNAME}";
	private static String tagReportid = "{REPORTID}";
	private static String tagProcessid = "{PROCESSID}";
	private static String tagDtdf = "DTDF=";
	private static String tagRtdf = "RTDF=";
	private static String tagRand = "RAND";
	private static final Integer DEFAULT_RANDOM_LIMIT = 4;
	private static final String DEFAULT_EXPORT_DATE_FORMAT = "dd_MM_yyyy";

	private FileNameUtils() {
	}

	public static String getReportFormattedName(FileNameModel fileNameModel) {
		String inputFormat = "";
		String reportName = "";
		Long processId = -1L;
		Long reportId = -1L;
		if (fileNameModel == null) {
			// With no model no date is supplied, so the DTDF tag is erased and the format reduces
			// to an underscore and four random characters before escaping.
			inputFormat = "{" + tagDtdf + DEFAULT_EXPORT_DATE_FORMAT + "}_{RAND=4}";
		} else {
			if (StringUtils.isEmpty(fileNameModel.getFormatValue())) {
				// An empty format falls back to the report name alone, cut to 31 characters by
				// getReportName.
				inputFormat = tagReportname;
			} else {
				inputFormat = fileNameModel.getFormatValue();
			}
			reportName = fileNameModel.getReportName();
			processId = fileNameModel.getProcessId();
			reportId = fileNameModel.getReportId();
		}
		try {
			// The name goes in first, so placeholders inside the report name itself are expanded
			// by the later steps.
			inputFormat = getReportName(inputFormat, reportName, tagReportname);
			// Ids of zero or below, including the -1 default, erase their tag; a null id fails on
			// unboxing and triggers the fallback.
			inputFormat = getInfo(inputFormat, processId > 0 ? "" + processId : "", tagProcessid);
			inputFormat = getInfo(inputFormat, reportId > 0 ? "" + reportId : "", tagReportid);
			String tag = tagDtdf;
			inputFormat = getDate(inputFormat, tag, fileNameModel != null ? fileNameModel.getDownloadTimeDate() : null);
			tag = tagRtdf;
			inputFormat = getDate(inputFormat, tag, fileNameModel != null ? fileNameModel.getRunTimeDate() : null);
			tag = tagRand;
			inputFormat = getRand(inputFormat, tag);
			return EscapeChars.forFileName(inputFormat);
		} catch (Exception e) {
			return EscapeChars.forFileName(reportName);
		}
	}

	private static String getRand(String inputFormat, String tag) {
		if (inputFormat.contains("{" + tag)) {
			int startPos = inputFormat.indexOf("{" + tag);
			int endPos = inputFormat.indexOf("}", startPos) + 1;
			String tagName = inputFormat.substring(startPos, endPos);
			String finalValue = splitFormat(inputFormat, "{" + tag);
			Integer randLimit = DEFAULT_RANDOM_LIMIT;
			try {
				// {RAND} has no =, so splitFormat returns empty and the default of 4 applies;
				// {RAND=x} fails to parse, logs a warning and also uses 4.
				if (StringUtils.isNotEmpty(finalValue)) {
					randLimit = Integer.valueOf(finalValue);
				}
			} catch (Exception e) {
				logger.warn("Cannot parse random length, considering default random length => {}", DEFAULT_RANDOM_LIMIT);
			}
			inputFormat = inputFormat.replace(tagName, RandomUtil.getAlphaNumericString(randLimit));
		}
		return inputFormat;

	}

	private static String getInfo(String format, String value, String tag) {
		if (format.contains(tag)) {
			return format.replace(tag, value);
		}
		return format;
	}

	private static String getDate(String formattedName, String tag, Object dateObj) {
		if (formattedName.contains("{" + tag)) {
			int startPos = formattedName.indexOf("{" + tag);
			int endPos = formattedName.indexOf("}", startPos) + 1;
			String tagName = formattedName.substring(startPos, endPos);
			String finalValue = "";
			if (dateObj instanceof Date) {
				final Date date = (Date) dateObj;
				finalValue = getDateFormat(formattedName, "{" + tag, date);
			} else {
				finalValue = "";
			}
			formattedName = formattedName.replace(tagName, finalValue);
		}
		return formattedName;
	}

	private static String getReportName(String formatName, String value, String tag) {
		int reportNameLength;
		String truncateName = null;
		// The first ten characters, {REPORTNAM, match both {REPORTNAME} and {REPORTNAME=n}.
		String reportNameTag = tag.substring(0, 10);
		if (formatName.contains(reportNameTag)) {
			int startPos = formatName.indexOf(reportNameTag);
			int endPos = formatName.indexOf('}', startPos) + 1;
			reportNameLength = 31;
			String tagName = formatName.substring(startPos, endPos);
			// The check looks at the whole format, so an = elsewhere, as in {REPORTNAME}_{RAND=3},
			// makes the parse run on a tag without one; it fails and 31 stays.
			if (formatName.contains("=")) {
				try {
					reportNameLength = Integer.valueOf((tagName.substring(tagName.indexOf('=') + 1, tagName.indexOf('}'))));
				} catch (Exception e) {
					logger.warn("Cannot parse report name length, considering default => {}", 31);
				}
			}
			// {REPORTNAME=10} with the name Quarterly Sales Report gives Quarterly followed by its
			// space; a null name makes replace throw.
			truncateName = StringUtils.substring(value, 0, reportNameLength);
			formatName = formatName.replace(tagName, truncateName);
		}

		return formatName;
	}

	private static String getDateFormat(String fileName, String tag, final Date date) {
		String tagValue = splitFormat(fileName, tag);
		DateFormat dateFormat = null;
		try {
			// An invalid pattern throws IllegalArgumentException, and the dd_MM_yyyy default is
			// used instead.
			dateFormat = new SimpleDateFormat(tagValue);
		} catch (Exception e) {
			logger.warn("Cannot parse dateformat, considering default format => {}", DEFAULT_EXPORT_DATE_FORMAT);
			dateFormat = new SimpleDateFormat(DEFAULT_EXPORT_DATE_FORMAT);
		}
		return dateFormat.format(date);
	}

	private static String splitFormat(String prefName, String tagName) {
		String[] tagValue;
		try {
			int startPos = prefName.indexOf(tagName);
			int endPos = prefName.indexOf("}", startPos);
			// With {DTDF=} the split yields only {DTDF, so index 1 throws, and the resulting empty
			// pattern formats every date as an empty string.
			tagValue = prefName.substring(startPos, endPos).split("=");
			return tagValue[1];
		} catch (Exception e) {
			return "";
		}

	}

}
