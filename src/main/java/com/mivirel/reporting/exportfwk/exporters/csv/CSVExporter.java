/*
 * Writes an ExportData to a CSV file with opencsv: the header row first, then each data row in
 * list order. Try-with-resources closes the writer, which flushes it before the completion message
 * is logged. It is registered as CSV, which is also ExporterFactory's fallback type.
 */
package com.mivirel.reporting.exportfwk.exporters.csv;

import com.opencsv.CSVWriter;
import com.mivirel.reporting.exportfwk.exporters.Exporter;
import com.mivirel.reporting.exportfwk.model.ExportData;
import com.mivirel.reporting.exportfwk.model.ExportFormat;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVExporter implements Exporter {
	
	public static final Logger logger = LoggerFactory.getLogger(CSVExporter.class); 

	@Override
	public void export(ExportData exportData, Path exportFile) throws IOException {
		logger.debug("About to write rows into file {}", exportFile);
		// The writer truncates an existing file and encodes text as UTF-8. Fields are
		// quoted only when they contain special characters. Lines end with "\n".
		try(CSVWriter writer = new CSVWriter(Files.newBufferedWriter(exportFile, StandardCharsets.UTF_8),',', CSVWriter.DEFAULT_QUOTE_CHARACTER,'"',"\n")) {
			// The header must be written first so it becomes the file's first line. Passing false
			// to writeNext turns off forced quoting of every field.
			writer.writeNext(exportData.getHeaderRow().rowAsStringArray(), false);
			exportData.getRows().forEach(row -> writer.writeNext(row.rowAsStringArray(), false));
		};
		logger.debug("Export completed");
	}

	@Override
	public ExportFormat getType() {
		return ExportFormat.CSV;
	}

}
