package com.mivirel.reporting.collaboration.controller.request;

public class GetCollaborationThreadPostDTO extends BaseCollaborationRequestDTO {

	private Long threadId;
	/**
	 * The client's time zone offset in minutes, as JavaScript's getTimezoneOffset gives it.
	 */
	private int offset;

	public Long getThreadId() {
		return threadId;
	}

	public void setThreadId(Long threadId) {
		this.threadId = threadId;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
}
