package com.mivirel.reporting.metadata.util;

import com.mivirel.reporting.services.FileColumnDTO;

import java.util.List;

/**
 * Reads the rows of an uploaded data file: a sample to detect its columns, or all rows to load them.
 */
public abstract class DataReader {

	protected String fileLocation;
	protected List<FileColumn> columnsMetaData;
	/** Whether the first row holds the column titles; a reader may find this out while reading. */
	protected boolean headerPresent;
	protected String delimiter;
	protected String enclosure;
	protected int rowLimit;
	/** The column titles, set when a sample is read from a file with a header row. */
	protected List<String> header;

	protected DataReader(String fileLocation, List<FileColumn> columnsMetaData, boolean headerPresent,
			String delimiter, String enclosure, int rowLimit) {
		this.fileLocation = fileLocation;
		this.columnsMetaData = columnsMetaData;
		this.headerPresent = headerPresent;
		this.delimiter = delimiter;
		this.enclosure = enclosure;
		this.rowLimit = rowLimit;
	}

	/**
	 * Reads up to rowLimit rows as text, without the header row.
	 */
	public abstract List<List<String>> loadSampleData();

	/**
	 * Reads every row, without the header row.
	 */
	public abstract List<List<FileColumnDTO>> loadAllData();

	public String getDelimiter() {
		return delimiter;
	}

	public boolean isHeaderPresent() {
		return headerPresent;
	}

	public List<String> getHeader() {
		return header;
	}
}
