/*
 * Holds a status code, a voting request id and a thread id, so a vote points at a voting request
 * rather than at a configuration.
 */
package com.mivirel.reporting.collaboration.controller.request;

/**
 * 
 * 
 * Voting request dto obj
 *
 */
public class DoVotingRequestDTO extends BaseCollaborationRequestDTO {

	/**
	 * A primitive int, so an absent value becomes 0 and cannot be told apart from an explicit
	 * zero.
	 */
	private int statusCode;
	private Long votingReqId;
	private Long threadId;
	
	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public Long getVotingReqId() {
		return votingReqId;
	}

	public void setVotingReqId(Long votingReqId) {
		this.votingReqId = votingReqId;
	}

	public Long getThreadId() {
		return threadId;
	}

	public void setThreadId(Long threadId) {
		this.threadId = threadId;
	}

}
