/*
 * Says which exporter to use and which columns to export. With no column list, the type is
 * DEFAULT, meaning every mapped column in key order. With a list, it is CUSTOM, meaning only the
 * listed columns in list order. The no-argument constructor selects CSV.
 */
package com.mivirel.reporting.exportfwk.model;

import java.util.ArrayList;
import java.util.List;

public class ExportProfile {
	
	public enum ProfileType {
		DEFAULT, CUSTOM
	}
	
	private ExportFormat format;
	
	private ProfileType pType;
	
	private List<String> columnCodes;
	
	public ExportProfile() {
		this.format = ExportFormat.CSV;
		this.pType = ProfileType.DEFAULT;
		this.columnCodes = new ArrayList<>();
	}
	
	public ExportProfile(ExportFormat fmt) {
		this.format = fmt;
		this.pType = ProfileType.DEFAULT;
		this.columnCodes = new ArrayList<>();
	}
	
	public ExportProfile(ExportFormat format, List<String> columnCodes ) {
		this.format = format;
		this.pType = ProfileType.CUSTOM;
		this.columnCodes = columnCodes;
	}

	public ExportFormat getFormat() {
		return format;
	}

	public void setFormat(ExportFormat format) {
		this.format = format;
	}

	/**
	 * Replacing the codes does not change pType. A DEFAULT profile ignores them until setpType
	 * switches it to CUSTOM.
	 */
	public void setColumnCodes(List<String> columnCodes) {
		this.columnCodes = columnCodes;
	}

	public List<String> getColumnCodes() {
		return columnCodes;
	}

	public ProfileType getpType() {
		return pType;
	}

	public void setpType(ProfileType pType) {
		this.pType = pType;
	}
	
}
