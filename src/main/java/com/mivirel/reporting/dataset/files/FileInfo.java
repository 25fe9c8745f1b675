package com.mivirel.reporting.dataset.files;

import java.io.Serializable;

/**
 * A file in the user's upload folder: its name, the URL it is served from, when it was uploaded
 * (epoch milliseconds) and its size in bytes.
 */
public class FileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String url;
	private Long uploadDate;
	private Long size;

	public FileInfo() {
	}

	public FileInfo(String name, String url, Long uploadDate, Long size) {
		this.name = name;
		this.url = url;
		this.uploadDate = uploadDate;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Long getUploadDate() {
		return uploadDate;
	}

	public void setUploadDate(Long uploadDate) {
		this.uploadDate = uploadDate;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}
}
