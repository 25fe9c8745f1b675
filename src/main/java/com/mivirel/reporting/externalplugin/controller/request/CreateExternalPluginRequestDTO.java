package com.mivirel.reporting.externalplugin.controller.request;

import com.mivirel.reporting.externalplugin.enums.UploadPostTypeEnum;

/**
 * A plugin being created: either an uploaded archive (file) or one uploaded before into the
 * plugin temp folder (savedFile).
 */
public class CreateExternalPluginRequestDTO extends BaseExternalPluginRequestDTO {

	private String savedFile;
	private UploadPostTypeEnum uploadPostType = UploadPostTypeEnum.PLUGIN;

	public String getSavedFile() {
		return savedFile;
	}

	public void setSavedFile(String savedFile) {
		this.savedFile = savedFile;
	}

	public UploadPostTypeEnum getUploadPostType() {
		return uploadPostType;
	}

	public void setUploadPostType(UploadPostTypeEnum uploadPostType) {
		this.uploadPostType = uploadPostType;
	}
}
