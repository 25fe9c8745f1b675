package com.mivirel.reporting.exportfwk.exporters.excel;

import com.mivirel.reporting.exportfwk.exporters.Exporter;
import com.mivirel.reporting.exportfwk.model.ExportData;
import com.mivirel.reporting.exportfwk.model.ExportFormat;
import com.mivirel.reporting.exportfwk.model.Row;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Registered under EXCEL so the factory can select it by format. Writes one xlsx sheet: the header
 * row, then every data row, each value as the text CSVExporter would write.
 */
public class ExcelExporter implements Exporter {

	@Override
	public void export(ExportData exportData, Path exportFile) throws IOException {
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(exportFile)) {
			Sheet sheet = workbook.createSheet();
			int rowIndex = 0;
			String[] header = exportData.getHeaderRow() == null ? null : exportData.getHeaderRow().rowAsStringArray();
			if (header != null) {
				writeRow(sheet, rowIndex++, header);
			}
			for (Row row : exportData.getRows()) {
				writeRow(sheet, rowIndex++, row.rowAsStringArray());
			}
			workbook.write(out);
		}
	}

	private void writeRow(Sheet sheet, int rowIndex, String[] values) {
		org.apache.poi.ss.usermodel.Row excelRow = sheet.createRow(rowIndex);
		for (int i = 0; i < values.length; i++) {
			excelRow.createCell(i).setCellValue(values[i]);
		}
	}

	@Override
	public ExportFormat getType() {
		return ExportFormat.EXCEL;
	}

}
