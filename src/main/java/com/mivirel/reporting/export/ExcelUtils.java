package com.mivirel.reporting.export;

import com.mivirel.reporting.domain.metaobjects.report.Template;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.export.grapecity.CreateYargTemplate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Static helpers for Excel templates: the defined names (YARG bands) of a template, Java to Excel
 * date formats, parameter values as text, and the default YARG templates, which CreateYargTemplate
 * builds (the Spring bean is handed to the static methods when the context starts).
 */
@Component
public class ExcelUtils {

	private static final Logger logger = LoggerFactory.getLogger(ExcelUtils.class);

	private static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";
	private static final String DEFAULT_DATETIME_FORMAT = "MM/dd/yyyy hh:mm:ss a";

	private static CreateYargTemplate yargTemplate;

	@Autowired
	public void setYargTemplate(CreateYargTemplate createYargTemplate) {
		ExcelUtils.setTemplateBuilder(createYargTemplate);
	}

	private static void setTemplateBuilder(CreateYargTemplate createYargTemplate) {
		yargTemplate = createYargTemplate;
	}

	/**
	 * The user-defined names of the workbook, in workbook order: Excel's own names (_xlnm.*) and
	 * function names are left out. These are the bands a YARG Excel template fills.
	 */
	public static List<String> getListofRangeNames(byte[] fileContents) throws IOException {
		List<String> names = new ArrayList<>();
		try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(fileContents))) {
			for (Name name : workbook.getAllNames()) {
				String nameName = name.getNameName();
				if (!name.isFunctionName() && !nameName.startsWith("_xlnm")) {
					names.add(nameName);
				}
			}
		}
		return names;
	}

	/**
	 * A template is a YARG template when it defines at least one band (named range). Unreadable
	 * contents count as a plain Excel template.
	 */
	public static boolean DetectTemplateisYarg(Template template) {
		try {
			return !getListofRangeNames(template.getFileContents()).isEmpty();
		} catch (Exception e) {
			logger.error("Could not read the named ranges of template {}", template.getName(), e);
			return false;
		}
	}

	/**
	 * Turns a java.text date pattern into an Excel number format: "a" becomes "AM/PM", "E"
	 * day names become "ddd"/"dddd" and "H" hours "h" (Excel shows 24-hour time when there is no
	 * AM/PM). For example "MM/dd/yyyy hh:mm:ss a" gives "MM/dd/yyyy hh:mm:ss AM/PM".
	 */
	public static String getExelDateFormat(String javaFormat) {
		if (javaFormat == null) {
			return null;
		}
		StringBuilder excelFormat = new StringBuilder();
		boolean quoted = false;
		int i = 0;
		while (i < javaFormat.length()) {
			char c = javaFormat.charAt(i);
			int run = 1;
			while (!quoted && i + run < javaFormat.length() && javaFormat.charAt(i + run) == c) {
				run++;
			}
			if (c == '\'') {
				excelFormat.append('"');
				quoted = !quoted;
				run = 1;
			} else if (quoted) {
				excelFormat.append(c);
			} else if (c == 'a') {
				excelFormat.append("AM/PM");
			} else if (c == 'E') {
				excelFormat.append(run >= 4 ? "dddd" : "ddd");
			} else if (c == 'H') {
				excelFormat.append(run >= 2 ? "hh" : "h");
			} else {
				for (int r = 0; r < run; r++) {
					excelFormat.append(c);
				}
			}
			i += run;
		}
		return excelFormat.toString();
	}

	/**
	 * The text shown for one parameter value. DATE and DATETIME values given as a Date or as epoch
	 * milliseconds are formatted with the user's date format (or MM/dd/yyyy, plus the time for
	 * DATETIME); any other value is shown as it is, null as an empty text.
	 */
	public static String getParamObjectValue(Object data, String datatypeName, String userDateFormat) {
		if (data == null) {
			return "";
		}
		if ("DATE".equals(datatypeName) || "DATETIME".equals(datatypeName)) {
			Date date = null;
			if (data instanceof Date) {
				date = (Date) data;
			} else if (data instanceof Number) {
				date = new Date(((Number) data).longValue());
			}
			if (date != null) {
				String pattern = userDateFormat;
				if (pattern == null || pattern.isEmpty()) {
					pattern = "DATE".equals(datatypeName) ? DEFAULT_DATE_FORMAT : DEFAULT_DATETIME_FORMAT;
				}
				return new SimpleDateFormat(pattern).format(date);
			}
		}
		return String.valueOf(data);
	}

	/**
	 * The default YARG template of an analysis report: the pivot macro template when the report is
	 * a pivot, otherwise the given template filled with the report's header and data bands.
	 */
	public static ByteArrayOutputStream generateAnalysisTemplate(InputStream template, ClientQueryModel clientQueryModel,
			boolean isPivotReport) {
		if (isPivotReport) {
			return yargTemplate.generateAnalysisTemplate(template, clientQueryModel);
		}
		ClientReport report = new ClientReport();
		report.setName(clientQueryModel.getReportName());
		report.setClientQueryModel(clientQueryModel);
		return yargTemplate.generateDDRYargTemplate(template, report, 3);
	}

	/**
	 * The default YARG template of a report, built on the given template (see
	 * CreateYargTemplate.generateDDRYargTemplate).
	 */
	public static ByteArrayOutputStream generateDefaultYargTemplate(InputStream template, ClientReport report, int position) {
		return yargTemplate.generateDDRYargTemplate(template, report, position);
	}
}
