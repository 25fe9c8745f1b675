/*
 * Carries a status code, a voting configuration id and a thread id for a voting-creation request.
 */
package com.mivirel.reporting.collaboration.controller.request;

public class CreateVotingRequestDTO extends BaseCollaborationRequestDTO {

	/**
	 * A primitive int, so an omitted value reads as 0 rather than null, unlike the Long ids beside
	 * it.
	 */
	private int statusCode;
	private Long votingConfigId;
	private Long threadId;
	
	public int getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	public Long getVotingConfigId() {
		return votingConfigId;
	}
	public void setVotingConfigId(Long votingConfigId) {
		this.votingConfigId = votingConfigId;
	}
	public Long getThreadId() {
		return threadId;
	}
	public void setThreadId(Long threadId) {
		this.threadId = threadId;
	}
	
}
