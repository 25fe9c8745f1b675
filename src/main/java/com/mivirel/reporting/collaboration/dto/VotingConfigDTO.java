package com.mivirel.reporting.collaboration.dto;

import java.io.Serializable;

/**
 * CollaborationThread VotingConfigDTO.
 * 
 * 
 */
public class VotingConfigDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	/**
	 * A primitive, so it reads false when never set, not null.
	 */
	private boolean defaultVotingConfig;

	/**
	 * Setter and getter pass this array by reference, so later changes to the caller's array show
	 * up here. It may be null until set.
	 */
	private String[] votingConfigValues;

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the defaultVotingConfig
	 */
	public boolean isDefaultVotingConfig() {
		return defaultVotingConfig;
	}

	/**
	 * @param defaultVotingConfig
	 *            the defaultVotingConfig to set
	 */
	public void setDefaultVotingConfig(boolean defaultVotingConfig) {
		this.defaultVotingConfig = defaultVotingConfig;
	}

	/**
	 * @return the votingConfigValues
	 */
	public String[] getVotingConfigValues() {
		return votingConfigValues;
	}

	/**
	 * @param votingConfigValues
	 *            the votingConfigValues to set
	 */
	public void setVotingConfigValues(String[] votingConfigValues) {
		this.votingConfigValues = votingConfigValues;
	}
}
