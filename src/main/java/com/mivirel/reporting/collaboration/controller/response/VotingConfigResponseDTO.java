/*
 * Response describing a voting configuration: its id, whether it is the default one, and an array
 * of voting value strings.
 */
package com.mivirel.reporting.collaboration.controller.response;

public class VotingConfigResponseDTO extends BaseCollaborationResponseDTO {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Backs the overridden getId and setId, so the id is held in this subclass.
	 */
	private Long id;
	private boolean defaultVotingConfig; 
	/**
	 * Null until set, and the array is handed out as stored, not copied.
	 */
	private String[] votingValues;
	
	@Override
	public Long getId() {
		return id;
	}
	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public boolean isDefaultVotingConfig() {
		return defaultVotingConfig;
	}
	public void setDefaultVotingConfig(boolean defaultVotingConfig) {
		this.defaultVotingConfig = defaultVotingConfig;
	}
	public String[] getVotingValues() {
		return votingValues;
	}
	public void setVotingValues(String[] votingValues) {
		this.votingValues = votingValues;
	}
	
}
