package com.mivirel.reporting.export.grapecity;

import com.grapecity.documents.excel.IName;
import com.grapecity.documents.excel.IRange;
import com.grapecity.documents.excel.IWorksheet;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;

import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes a query result into a template sheet: the report name at the ReportHeader cell, the
 * visible column names at the TableHeader cell and the rows from the ReportData cell down (each
 * found by defined name or by a ${name} cell; without them the header goes to A1 and the rows
 * below it), then the column formats.
 */
@Component
public class WriteExcel {

	private static final Logger logger = LoggerFactory.getLogger(WriteExcel.class);

	@Autowired
	private UtilsExcel utilsExcel;

	/**
	 * The result set's columns follow the selections of the query model, hidden ones included.
	 * The workbook is saved to the output stream when one is given, as xlsm when asked.
	 */
	public void writeData(Workbook workbook, IWorksheet sheet, ResultSet rs, ClientQueryModel clientQueryModel,
			OutputStream outputStream, boolean xlsm) throws SQLException {
		if (sheet == null) {
			sheet = workbook.getWorksheets().get(0);
		}
		List<ClientSelection> selections = clientQueryModel.getSelections();
		boolean[] hideColumns = new boolean[selections.size()];
		for (int i = 0; i < selections.size(); i++) {
			ClientSelection selection = selections.get(i);
			hideColumns[i] = selection == null || (selection.getProperties() != null
					&& Boolean.TRUE.equals(selection.getProperties().get("hdn")));
		}

		IRange reportName = findCell(workbook, sheet, TemplateVariableType.ReportHeader.getValue());
		if (reportName != null) {
			reportName.setValue(clientQueryModel.getReportName());
		}
		IRange header = findCell(workbook, sheet, TemplateVariableType.TableHeader.getValue());
		int headerRow = header != null ? header.getRow() : 0;
		int firstColumn = header != null ? header.getColumn() : 0;
		IRange data = findCell(workbook, sheet, TemplateVariableType.ReportData.getValue());
		int dataRow = data != null ? data.getRow() : headerRow + 1;

		int column = firstColumn;
		for (int i = 0; i < selections.size(); i++) {
			if (!hideColumns[i]) {
				sheet.getRange(headerRow, column++).setValue(selections.get(i).getName());
			}
		}

		int row = dataRow;
		if (rs != null) {
			while (rs.next()) {
				column = firstColumn;
				for (int i = 0; i < selections.size(); i++) {
					if (!hideColumns[i]) {
						sheet.getRange(row, column++).setValue(toCellValue(rs.getObject(i + 1)));
					}
				}
				row++;
			}
		}
		logger.debug("{} rows written from row {}", row - dataRow, dataRow);
		if (firstColumn == 0) {
			utilsExcel.applyAllFormats(sheet, clientQueryModel, dataRow + 1, row, hideColumns);
		}
		if (outputStream != null) {
			workbook.save(outputStream, xlsm ? SaveFileFormat.Xlsm : SaveFileFormat.Xlsx);
		}
	}

	/**
	 * A parameter's value as shown to the user, with its operator: "IS NULL", "BETWEEN a AND b",
	 * "IN (a, b)", "= a" and so on. A list of values, when given, is used instead of the single
	 * value.
	 */
	public static String getParamValueWithOperators(String operator, List<String> values, String value) {
		String op = StringUtils.defaultString(operator, "=").trim();
		switch (op.toUpperCase()) {
		case "IS NULL":
		case "IS NOT NULL":
			return op;
		case "BETWEEN":
		case "NOT BETWEEN":
			if (values != null && values.size() >= 2) {
				return op + " " + values.get(0) + " AND " + values.get(1);
			}
			return op + " " + StringUtils.defaultString(value);
		default:
			if (values != null) {
				return op + " (" + String.join(", ", values) + ")";
			}
			return op + " " + StringUtils.defaultString(value);
		}
	}

	/**
	 * The cell of a defined name, removed from the workbook once read, or else the cell holding
	 * ${name}; null when there is neither.
	 */
	private IRange findCell(Workbook workbook, IWorksheet sheet, String name) {
		IName definedName = null;
		try {
			definedName = workbook.getNames().get(name);
		} catch (Exception e) {
			logger.debug("No defined name {}", name);
		}
		if (definedName != null && StringUtils.isNotEmpty(definedName.getRefersTo())) {
			String refersTo = definedName.getRefersTo();
			definedName.delete();
			return sheet.getRange(refersTo.substring(refersTo.indexOf('!') + 1)).get(0, 0);
		}
		IRange used = sheet.getUsedRange();
		if (used == null) {
			return null;
		}
		String marker = "${" + name + "}";
		for (int r = 0; r < used.getRowCount(); r++) {
			for (int c = 0; c < used.getColumnCount(); c++) {
				IRange cell = used.get(r, c);
				if (marker.equals(cell.getValue())) {
					return cell;
				}
			}
		}
		return null;
	}

	/**
	 * JDBC dates and times as java.util.Date, other values as they are.
	 */
	private Object toCellValue(Object value) {
		if (value instanceof Date) {
			return new Date(((Date) value).getTime());
		}
		return value;
	}
}
