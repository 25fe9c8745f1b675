package com.mivirel.reporting.exportfwk.exporters.excel;

import com.mivirel.reporting.exportfwk.exporters.Exporter;
import com.mivirel.reporting.exportfwk.model.ExportData;
import com.mivirel.reporting.exportfwk.model.ExportFormat;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Registered under EXCEL so the factory can select it by format.
 */
public class ExcelExporter implements Exporter {

	@Override
	public void export(ExportData exportData, Path exportFile) throws IOException {
		
	}

	@Override
	public ExportFormat getType() {
		return ExportFormat.EXCEL;
	}

}
