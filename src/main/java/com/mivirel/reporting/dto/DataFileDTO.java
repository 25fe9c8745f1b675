/*
 * Describes an uploaded data file for display: name, type, size, storage path, owning physical
 * table and upload audit data. The nine-argument constructor fills every field in one step, and
 * the empty constructor with the setters serves binding.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * A data file uploaded for a physical table; createdBy is the login of the uploader.
 */
public class DataFileDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String fileName;
	private String description;
	private String fileType;
	/**
	 * Boxed, so an unknown size stays null rather than 0.
	 */
	private Long fileSize;
	private String filePath;
	/**
	 * Holds only the id of the physical table, not the table itself.
	 */
	private Long physicalTableId;
	private Date createdDate;
	private String createdBy;

	public DataFileDTO() {
	}

	/**
	 * Argument order matters beyond the types. fileName, description and fileType are all Strings,
	 * and so are filePath and createdBy, so swapped arguments still compile and quietly land in
	 * the wrong fields.
	 */
	public DataFileDTO(Long id, String fileName, String description, String fileType, Long fileSize, String filePath,
			Long physicalTableId, Date createdDate, String createdBy) {
		this.id = id;
		this.fileName = fileName;
		this.description = description;
		this.fileType = fileType;
		this.fileSize = fileSize;
		this.filePath = filePath;
		this.physicalTableId = physicalTableId;
		this.createdDate = createdDate;
		this.createdBy = createdBy;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Long getPhysicalTableId() {
		return physicalTableId;
	}

	public void setPhysicalTableId(Long physicalTableId) {
		this.physicalTableId = physicalTableId;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
}
