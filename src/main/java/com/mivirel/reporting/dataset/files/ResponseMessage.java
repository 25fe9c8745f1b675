package com.mivirel.reporting.dataset.files;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of a file upload: the message and the files stored (null when the upload failed).
 */
public class ResponseMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String message;
	private List<FileInfo> files;

	public ResponseMessage() {
	}

	public ResponseMessage(String message, List<FileInfo> files) {
		this.message = message;
		this.files = files;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<FileInfo> getFiles() {
		return files;
	}

	public void setFiles(List<FileInfo> files) {
		this.files = files;
	}
}
