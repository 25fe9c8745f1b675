/*
 * Names a cube and the ids of the attachment files to fetch from it, bound from JSON with unknown
 * properties ignored.
 */
package com.mivirel.reporting.cpm.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * The journal attachment files to download from the source system of a finance cube.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JournalAttachmentDownloadDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long cubeId;
	/**
	 * A List, so duplicate ids are kept. It is null when the JSON omits it.
	 */
	private List<Long> fileIds;

	public Long getCubeId() {
		return cubeId;
	}

	public void setCubeId(Long cubeId) {
		this.cubeId = cubeId;
	}

	public List<Long> getFileIds() {
		return fileIds;
	}

	public void setFileIds(List<Long> fileIds) {
		this.fileIds = fileIds;
	}

	@Override
	public String toString() {
		// Prints the cube id and the whole id list for logging.
		return "JournalAttachmentDownloadDto [cubeId=" + cubeId + ", fileIds=" + fileIds + "]";
	}
}
