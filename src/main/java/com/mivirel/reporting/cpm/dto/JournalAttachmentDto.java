/*
 * Names one journal header inside a cube by its two ids, and prints both in toString.
 */
package com.mivirel.reporting.cpm.dto;

import java.io.Serializable;

public class JournalAttachmentDto implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private Long cubeId;
	
	private Long journalHeaderId;

	public Long getCubeId() {
		return cubeId;
	}

	public void setCubeId(Long cubeId) {
		this.cubeId = cubeId;
	}

	public Long getJournalHeaderId() {
		return journalHeaderId;
	}

	public void setJournalHeaderId(Long journalHeaderId) {
		this.journalHeaderId = journalHeaderId;
	}

	@Override
	public String toString() {
		// Concatenation renders a null id as the text null, so an unset field still prints.
		return "JournalAttachmentDto [cubeId=" + cubeId + ", journalHeaderId=" + journalHeaderId + "]";
	}
	
}
