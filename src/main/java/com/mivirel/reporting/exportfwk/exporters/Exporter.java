/*
 * The contract each output format implements: export writes the data to a file, and getType is the
 * key ExporterFactory matches on.
 */
package com.mivirel.reporting.exportfwk.exporters;

import com.mivirel.reporting.exportfwk.model.ExportData;
import com.mivirel.reporting.exportfwk.model.ExportFormat;

import java.io.IOException;
import java.nio.file.Path;

public interface Exporter {
	void export(ExportData exportData, Path exportFile) throws IOException;
	
	ExportFormat getType();
}
