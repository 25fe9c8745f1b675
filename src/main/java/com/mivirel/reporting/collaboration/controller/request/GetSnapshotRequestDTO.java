/*
 * Adds to the base fields the id of the thread whose snapshots are requested. The id is null if
 * not sent.
 */
package com.mivirel.reporting.collaboration.controller.request;

public class GetSnapshotRequestDTO extends BaseCollaborationRequestDTO {

	private Long threadId;

	public Long getThreadId() {
		return threadId;
	}

	public void setThreadId(Long threadId) {
		this.threadId = threadId;
	}
}
