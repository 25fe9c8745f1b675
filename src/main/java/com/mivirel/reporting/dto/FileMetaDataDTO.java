/*
 * Serializable bean that carries what was read from an uploaded file to the client and back, and
 * Jackson skips unknown properties when it binds the bean. Every member is a plain accessor with
 * no copying or checks, so lists and maps passed to a setter are held by reference and stay shared
 * with the caller.
 */
package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.domain.metaobjects.business.types.FileImportType;
import com.mivirel.reporting.metadata.util.FileColumn;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What was read from an uploaded file: where it was stored, its type, the column meta-data, sample
 * rows and the reader properties (delimiter, enclosure, header flag). properties starts empty.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileMetaDataDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private FileImportType fileType;
	private String fileLocation;
	private List<FileColumn> columnsMetaData;
	/**
	 * Each inner list is one sample row of cell strings, and nothing here ties its length to the
	 * size of columnsMetaData.
	 */
	private List<List<String>> sampleData;
	/**
	 * The other reference fields have no default and stay null until they are set, unlike this
	 * map.
	 */
	private Map<String, Object> properties = new HashMap<>();

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public FileImportType getFileType() {
		return fileType;
	}

	public void setFileType(FileImportType fileType) {
		this.fileType = fileType;
	}

	public String getFileLocation() {
		return fileLocation;
	}

	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}

	public List<FileColumn> getColumnsMetaData() {
		return columnsMetaData;
	}

	public void setColumnsMetaData(List<FileColumn> columnsMetaData) {
		this.columnsMetaData = columnsMetaData;
	}

	public List<List<String>> getSampleData() {
		return sampleData;
	}

	public void setSampleData(List<List<String>> sampleData) {
		this.sampleData = sampleData;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}
}
