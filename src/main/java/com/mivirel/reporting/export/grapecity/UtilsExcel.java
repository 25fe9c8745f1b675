package com.mivirel.reporting.export.grapecity;

import com.grapecity.documents.excel.CellInfo;
import com.grapecity.documents.excel.Color;
import com.grapecity.documents.excel.FormatConditionOperator;
import com.grapecity.documents.excel.FormatConditionType;
import com.grapecity.documents.excel.HorizontalAlignment;
import com.grapecity.documents.excel.IFormatCondition;
import com.grapecity.documents.excel.IRange;
import com.grapecity.documents.excel.IWorksheet;
import com.grapecity.documents.excel.Workbook;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.export.ExcelUtils;
import com.mivirel.reporting.publisher.service.YargPublisherUtils;
import com.mivirel.reporting.repositories.MetaObjectRepository;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * GcExcel helpers shared by the Excel exports: opening a workbook, the default formats of a data
 * type, client formulas turned into Excel formulas, column formats, conditional formats and the
 * parameter details sheet.
 */
@Component
public class UtilsExcel {

	private static final Logger logger = LoggerFactory.getLogger(UtilsExcel.class);

	/**
	 * A column reference of a client formula: [Column Name].
	 */
	private static final Pattern CLIENT_COLUMN = Pattern.compile("\\[(.+?)\\]");
	/**
	 * A column reference once parsed: 'Column Name', as pivot calculated fields name them.
	 */
	private static final Pattern FIELD_COLUMN = Pattern.compile("'(.+?)'");

	private static final String DEFAULT_DETAILS_SHEET = "Details";

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	public Workbook getWorkbook(InputStream template) {
		Workbook workbook = new Workbook();
		workbook.open(template);
		return workbook;
	}

	/**
	 * True for null, a blank text and an empty collection or map.
	 */
	public boolean isEmptyorNull(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof CharSequence) {
			return StringUtils.isBlank((CharSequence) value);
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		return false;
	}

	/**
	 * The format ("fmt") of the parent meta object that the physical models of the report's
	 * domain name under the given key (ipmo, cpmo, dpmo, dtmo), or null when there is none.
	 */
	public String getMetaObjectDefaultFormat(ClientQueryModel clientQueryModel, String parentMetaObjectKey) {
		try {
			if (clientQueryModel.getDomainId() == null) {
				return null;
			}
			MetaObject domain = metaObjectRepository.getOne(clientQueryModel.getDomainId());
			if (!(domain instanceof Domain)) {
				return null;
			}
			for (IPhysicalModel physicalModel : ((Domain) domain).getPhysicalModels()) {
				if (!(physicalModel instanceof MetaObject)) {
					continue;
				}
				Object objectKey = ((MetaObject) physicalModel).getChildProperties().get(parentMetaObjectKey);
				if (objectKey == null) {
					continue;
				}
				MetaObject parent = metaObjectRepository.findByObjectKey((String) objectKey);
				if (parent != null && parent.getProperty("fmt") != null) {
					return (String) parent.getProperty("fmt");
				}
			}
		} catch (Exception e) {
			logger.error("Could not read the default format {} of domain {}", parentMetaObjectKey, clientQueryModel.getDomainId(), e);
		}
		return null;
	}

	/**
	 * Turns the column references of a client formula, [Column Name], into the quoted field names
	 * of a pivot calculated field, 'Column Name'. A leading "=" is dropped. Null stays null.
	 */
	public String parseClientFromula(String clientFormula) {
		if (clientFormula == null) {
			return null;
		}
		String formula = clientFormula.trim();
		if (formula.startsWith("=")) {
			formula = formula.substring(1);
		}
		return CLIENT_COLUMN.matcher(formula).replaceAll(m -> Matcher.quoteReplacement("'" + m.group(1) + "'"));
	}

	/**
	 * Turns a parsed client formula into an Excel formula of the given (zero-based) row: each
	 * 'Column Name' becomes the cell of that column, found by name in columnsInfo. For example
	 * 'Price'*'Qty' with Price in column 1 and Qty in column 2 gives =B4*C4 for row 3.
	 */
	public String parseExcelClientFromula(String formula, Map<String, Integer> columnsInfo, int rowPos) {
		Matcher matcher = FIELD_COLUMN.matcher(formula);
		StringBuilder excelFormula = new StringBuilder("=");
		int last = 0;
		while (matcher.find()) {
			excelFormula.append(formula, last, matcher.start());
			Integer column = columnsInfo.get(matcher.group(1));
			excelFormula.append(column != null ? CellInfo.CellIndexToName(rowPos, column) : matcher.group(0));
			last = matcher.end();
		}
		excelFormula.append(formula.substring(last));
		return excelFormula.toString();
	}

	/**
	 * "#RRGGBB" as a colour.
	 */
	public Color hex2Rgb(String colorStr) {
		return Color.FromArgb(Integer.valueOf(colorStr.substring(1, 3), 16), Integer.valueOf(colorStr.substring(3, 5), 16),
				Integer.valueOf(colorStr.substring(5, 7), 16));
	}

	/**
	 * Formats the given rows (one-based, both included) of every visible column, columns packed
	 * from A in selection order: its number or date format (the column's "fmt", else the domain
	 * default of its data type; "nnbr" puts negatives in brackets), its alignment ("aln", numbers
	 * right by default) and width ("cw", in pixels).
	 */
	public void applyAllFormats(IWorksheet sheet, ClientQueryModel clientQueryModel, int fromRow, int toRow, boolean[] hideColumns) {
		if (toRow < fromRow) {
			return;
		}
		int column = 0;
		for (int i = 0; i < clientQueryModel.getSelections().size(); i++) {
			if (hideColumns != null && i < hideColumns.length && hideColumns[i]) {
				continue;
			}
			ClientSelection selection = clientQueryModel.getSelections().get(i);
			if (selection == null || selection.getProperties() == null) {
				column++;
				continue;
			}
			Map<String, Object> properties = selection.getProperties();
			String dataType = getDataType(properties.get("datatype"));
			IRange range = sheet.getRange(fromRow - 1, column, toRow - fromRow + 1, 1);
			String format = getColumnFormat(clientQueryModel, properties, dataType);
			if (StringUtils.isNotEmpty(format)) {
				try {
					range.setNumberFormat(format);
				} catch (Exception e) {
					logger.debug("Column {} not able to apply NumberFormat {}", selection.getName(), format);
				}
			}
			String alignment = properties.get("aln") instanceof String ? (String) properties.get("aln") : null;
			if (StringUtils.isBlank(alignment) && ("INTEGER".equals(dataType) || "DECIMAL".equals(dataType))) {
				alignment = "right";
			}
			if (StringUtils.isNotBlank(alignment)) {
				range.setHorizontalAlignment(toHorizontalAlignment(alignment));
			}
			if (properties.get("cw") instanceof Number) {
				range.getEntireColumn().setColumnWidthInPixel(((Number) properties.get("cw")).doubleValue());
			}
			column++;
		}
	}

	/**
	 * Formats cellRange (background "bgclr", a hex colour without "#") wherever the value of the
	 * cell at conditionRange meets the condition's operator and value(s).
	 */
	public void createConditionalFormat(IWorksheet sheet, ClientConstraint condition, Map<String, Object> properties,
			String dataType, String cellRange, String conditionRange) {
		if (condition == null || properties == null) {
			return;
		}
		String expression = getConditionExpression(condition, dataType, conditionRange);
		if (expression == null) {
			return;
		}
		IFormatCondition formatCondition = (IFormatCondition) sheet.getRange(cellRange).getFormatConditions()
				.add(FormatConditionType.Expression, FormatConditionOperator.None, "=" + expression, null);
		Object background = properties.get("bgclr");
		if (background instanceof String && StringUtils.isNotBlank((String) background)) {
			String color = (String) background;
			formatCondition.getInterior().setColor(hex2Rgb(color.startsWith("#") ? color : "#" + color));
		}
	}

	/**
	 * Adds a sheet (default name "Details") listing the report's parameters and their values, when
	 * the report has any.
	 */
	public void createDetailsSheet(Workbook workbook, ClientQueryModel clientQueryModel, String sheetName) {
		List<String> parameters = YargPublisherUtils.getParameterListData(false, true, clientQueryModel);
		if (parameters.isEmpty()) {
			return;
		}
		IWorksheet details = workbook.getWorksheets().add();
		details.setName(sheetName != null ? sheetName : DEFAULT_DETAILS_SHEET);
		details.getRange(0, 0).setValue("Parameter");
		details.getRange(0, 1).setValue("Value");
		details.getRange(0, 0, 1, 2).getFont().setBold(true);
		JSONParser parser = new JSONParser();
		int row = 1;
		for (String parameter : parameters) {
			try {
				JSONObject json = (JSONObject) parser.parse(parameter);
				details.getRange(row, 0).setValue(json.get("COL0"));
				details.getRange(row, 1).setValue(json.get("COL1"));
				row++;
			} catch (Exception e) {
				logger.error("Could not read report parameter {}", parameter, e);
			}
		}
		details.getRange(0, 0, row, 2).getEntireColumn().autoFit();
	}

	/**
	 * The default YARG template of a report (see CreateYargTemplate.generateDDRYargTemplate).
	 */
	public ByteArrayOutputStream generateDefaultYargTemplate(InputStream template, ClientReport report, int position) {
		return ExcelUtils.generateDefaultYargTemplate(template, report, position);
	}

	String getDataType(Object type) {
		if (type instanceof DataType) {
			return ((DataType) type).getName();
		}
		return type instanceof String ? (String) type : null;
	}

	/**
	 * The Excel number format of a column, as ExcelGrouping forms it.
	 */
	String getColumnFormat(ClientQueryModel clientQueryModel, Map<String, Object> properties, String dataType) {
		String format = properties.get("fmt") instanceof String ? (String) properties.get("fmt") : null;
		if (isEmptyorNull(format)) {
			if ("DATE".equals(dataType)) {
				format = StringUtils.defaultIfEmpty(getMetaObjectDefaultFormat(clientQueryModel, "dpmo"), "MM/dd/yyyy");
			} else if ("DATETIME".equals(dataType)) {
				format = StringUtils.defaultIfEmpty(getMetaObjectDefaultFormat(clientQueryModel, "dtmo"), "MM/dd/yyyy hh:mm:ss a");
			} else if ("INTEGER".equals(dataType)) {
				format = StringUtils.defaultIfEmpty(getMetaObjectDefaultFormat(clientQueryModel, "ipmo"), "#,##0");
			} else if ("DECIMAL".equals(dataType)) {
				format = StringUtils.defaultIfEmpty(getMetaObjectDefaultFormat(clientQueryModel, "cpmo"), "#,##0.00");
			}
		}
		if (StringUtils.isEmpty(format) || "0".equals(format)) {
			return null;
		}
		if ("DATE".equals(dataType) || "DATETIME".equals(dataType)) {
			return ExcelUtils.getExelDateFormat(format);
		}
		if (("DECIMAL".equals(dataType) || "INTEGER".equals(dataType)) && Boolean.TRUE.equals(properties.get("nnbr"))) {
			format = format + ";(" + format + ")";
		}
		// A bare % would scale the value by 100 in Excel.
		return format.replaceAll("%", "\\\\%");
	}

	private HorizontalAlignment toHorizontalAlignment(String alignment) {
		switch (alignment.toLowerCase()) {
		case "right":
			return HorizontalAlignment.Right;
		case "center":
		case "centered":
			return HorizontalAlignment.Center;
		case "left":
			return HorizontalAlignment.Left;
		default:
			return HorizontalAlignment.General;
		}
	}

	/**
	 * The Excel condition that the operator of the constraint stands for, on the cell ref.
	 */
	private String getConditionExpression(ClientConstraint condition, String dataType, String ref) {
		String operator = StringUtils.defaultString(condition.getOperator(), "=").toUpperCase();
		List<String> values = new ArrayList<>();
		if (condition.getValues() != null) {
			for (Object value : condition.getValues()) {
				values.add(toExcelValue(value, dataType));
			}
		} else if (condition.getValue() != null) {
			values.add(toExcelValue(condition.getValue(), dataType));
		}
		String first = values.isEmpty() ? null : values.get(0);
		switch (operator) {
		case "IS NULL":
			return "ISBLANK(" + ref + ")";
		case "IS NOT NULL":
			return "NOT(ISBLANK(" + ref + "))";
		case "BETWEEN":
		case "NOT BETWEEN":
			if (values.size() < 2) {
				return null;
			}
			String between = "AND(" + ref + ">=" + values.get(0) + "," + ref + "<=" + values.get(1) + ")";
			return "BETWEEN".equals(operator) ? between : "NOT(" + between + ")";
		case "IN":
		case "NOT IN":
			if (values.isEmpty()) {
				return null;
			}
			List<String> equals = new ArrayList<>();
			for (String value : values) {
				equals.add(ref + "=" + value);
			}
			String in = "OR(" + String.join(",", equals) + ")";
			return "IN".equals(operator) ? in : "NOT(" + in + ")";
		case "LIKE":
		case "CONTAINS":
			return first == null ? null : "ISNUMBER(SEARCH(" + stripWildcards(first) + "," + ref + "))";
		case "NOT LIKE":
			return first == null ? null : "NOT(ISNUMBER(SEARCH(" + stripWildcards(first) + "," + ref + ")))";
		case "BEGINSWITH":
			return first == null ? null : "LEFT(" + ref + ",LEN(" + first + "))=" + first;
		case "ENDSWITH":
			return first == null ? null : "RIGHT(" + ref + ",LEN(" + first + "))=" + first;
		case "=":
		case "<>":
		case "!=":
		case ">":
		case "<":
		case ">=":
		case "<=":
			return first == null ? null : ref + ("!=".equals(operator) ? "<>" : operator) + first;
		default:
			return null;
		}
	}

	private String stripWildcards(String quotedValue) {
		return quotedValue.replace("%", "");
	}

	/**
	 * A value as an Excel formula operand: numbers as they are, dates (a Date or epoch
	 * milliseconds) as DATE()+TIME(), anything else as a quoted text.
	 */
	private String toExcelValue(Object value, String dataType) {
		if (("DATE".equals(dataType) || "DATETIME".equals(dataType)) && (value instanceof Date || value instanceof Number)) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(value instanceof Date ? (Date) value : new Date(((Number) value).longValue()));
			return "(DATE(" + calendar.get(Calendar.YEAR) + "," + (calendar.get(Calendar.MONTH) + 1) + ","
					+ calendar.get(Calendar.DAY_OF_MONTH) + ")+TIME(" + calendar.get(Calendar.HOUR_OF_DAY) + ","
					+ calendar.get(Calendar.MINUTE) + "," + calendar.get(Calendar.SECOND) + "))";
		}
		if (value instanceof Number) {
			return value.toString();
		}
		if (("INTEGER".equals(dataType) || "DECIMAL".equals(dataType)) && value != null && StringUtils.isNumeric(value.toString().replace(".", "").replace("-", ""))) {
			return value.toString();
		}
		return "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"";
	}
}
