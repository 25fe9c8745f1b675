/*
 * Extends the base widget with an image address and an uploaded file path, each held as a plain
 * string.
 */
package com.mivirel.reporting.dto.dashboard;

public class DashboardImageWidget extends DashboardWidget {
	private static final long serialVersionUID = 1L;

	private String imageUrl;
	private String uploadFilePath;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getUploadFilePath() {
		return uploadFilePath;
	}

	public void setUploadFilePath(String uploadFilePath) {
		this.uploadFilePath = uploadFilePath;
	}

}
