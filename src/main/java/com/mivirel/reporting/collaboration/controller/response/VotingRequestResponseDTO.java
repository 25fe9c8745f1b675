/*
 * Response for a voting request: the id of a thread post and a map from string keys to Long
 * values.
 */
package com.mivirel.reporting.collaboration.controller.response;

import java.util.HashMap;
import java.util.Map;

public class VotingRequestResponseDTO extends BaseCollaborationResponseDTO {

	private static final long serialVersionUID = 1L;
	private Long threadPostId;
	/**
	 * Starts as an empty HashMap, so it is non-null unless setVotingValues passes null.
	 */
	private Map<String, Long> votingValues = new HashMap<String, Long>();
	
	public Long getThreadPostId() {
		return threadPostId;
	}
	public void setThreadPostId(Long threadPostId) {
		this.threadPostId = threadPostId;
	}
	public Map<String, Long> getVotingValues() {
		return votingValues;
	}
	public void setVotingValues(Map<String, Long> votingValues) {
		this.votingValues = votingValues;
	}
	
}
