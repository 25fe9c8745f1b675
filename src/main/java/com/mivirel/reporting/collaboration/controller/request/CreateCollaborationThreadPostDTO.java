/*
 * Adds collaborator user, parent post and thread ids to everything CreateSnapshotRequestDTO
 * carries, so a post request reuses the snapshot request's fields.
 */
package com.mivirel.reporting.collaboration.controller.request;

public class CreateCollaborationThreadPostDTO extends CreateSnapshotRequestDTO {

	private Long collabUserId;
	/**
	 * Null when the request body leaves it out.
	 */
	private Long parentPostId;
	private Long threadId;

	public Long getCollabUserId() {
		return collabUserId;
	}

	public Long getParentPostId() {
		return parentPostId;
	}

	public Long getThreadId() {
		return threadId;
	}

	public void setCollabUserId(Long collabUserId) {
		this.collabUserId = collabUserId;
	}

	public void setParentPostId(Long parentPostId) {
		this.parentPostId = parentPostId;
	}

	public void setThreadId(Long threadId) {
		this.threadId = threadId;
	}

}
