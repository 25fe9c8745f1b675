/*
 * Extends the base request with the uploaded MultipartFile and the metadata the client reports
 * about it. Name, type, size, height and width are separate fields bound from the request, so they
 * are not derived from the file and can differ from the file's own name or byte count.
 */
package com.mivirel.reporting.collaboration.controller.request;

import com.mivirel.reporting.collaboration.enums.UploadPostTypeEnum;
import org.springframework.web.multipart.MultipartFile;

/**
 * An uploaded snapshot image or document with the properties the client reads from it.
 */
public class CreateSnapshotRequestDTO extends BaseCollaborationRequestDTO {

	/**
	 * Holds the uploaded content itself; the metadata fields below do not depend on it.
	 */
	private MultipartFile file;
	private String fileName;
	private String fileType;
	/**
	 * Boxed, so it stays null when the client omits it.
	 */
	private Long size;
	/**
	 * Height and width are Integer, so they are null when absent rather than 0.
	 */
	private Integer height;
	private Integer width;
	/**
	 * Bound by constant name; a value that matches no UploadPostTypeEnum constant cannot be
	 * converted.
	 */
	private UploadPostTypeEnum uploadPostType;

	public MultipartFile getFile() {
		return file;
	}

	public void setFile(MultipartFile file) {
		this.file = file;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public UploadPostTypeEnum getUploadPostType() {
		return uploadPostType;
	}

	public void setUploadPostType(UploadPostTypeEnum uploadPostType) {
		this.uploadPostType = uploadPostType;
	}
}
