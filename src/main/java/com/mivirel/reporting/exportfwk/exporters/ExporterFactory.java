/*
 * Holds one shared, lazily built set of exporters: one CSVExporter and one ExcelExporter.
 * produceExporter scans them and returns the first whose getType equals the requested format. When
 * none matches, it returns a new CSVExporter, so callers get CSV output by default.
 */
package com.mivirel.reporting.exportfwk.exporters;

import com.mivirel.reporting.exportfwk.exporters.csv.CSVExporter;
import com.mivirel.reporting.exportfwk.exporters.excel.ExcelExporter;
import com.mivirel.reporting.exportfwk.model.ExportFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExporterFactory {
	
	private ExporterFactory() {}
	
	private ExporterFactory(List<Exporter> exps) {
		exporters = exps;	
	}
	private List<Exporter> exporters;
	
	/**
	 * The holder class is initialised only on the first getInstance call. JVM class initialisation
	 * then creates INSTANCE exactly once, even when several threads call at the same time.
	 */
	private static class ExporterFactoryHelper {
		private static final ExporterFactory INSTANCE = 
				new ExporterFactory(new ArrayList<>(Arrays.asList(new CSVExporter(),new ExcelExporter()))); 		
	}
	
	public static ExporterFactory getInstance() {
		return ExporterFactoryHelper.INSTANCE;
	}
	
	/**
	 * For example, EXCEL selects the ExcelExporter. A null format matches nothing, because
	 * equals(null) is false, so it falls back to CSV.
	 */
	public Exporter produceExporter(ExportFormat exportFormat) {
		return exporters.stream().filter(exporter -> exporter.getType().equals(exportFormat))
			.findFirst().orElse(new CSVExporter());
	}

     
}
