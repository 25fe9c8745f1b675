/*
 * The single entry point for writing an export.
 */
package com.mivirel.reporting.exportfwk.services;

import com.mivirel.reporting.exportfwk.exporters.ExporterFactory;
import com.mivirel.reporting.exportfwk.model.ExportData;
import com.mivirel.reporting.exportfwk.model.ExportProfile;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ExportService {
	
	public static final Logger logger = LoggerFactory.getLogger(ExportService.class);
	
	public void exportData(ExportProfile profile, ExportData exportData, Path path) throws IOException {
		// Uses the profile's format to pick an exporter from the shared factory, then writes the
		// data to the given path. Any IOException from writing reaches the caller.
		ExporterFactory.getInstance().produceExporter(profile.getFormat()).export(exportData, path);
	}

}
