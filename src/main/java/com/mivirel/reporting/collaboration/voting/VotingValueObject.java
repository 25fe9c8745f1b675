package com.mivirel.reporting.collaboration.voting;

import java.io.Serializable;

/**
 * The value a user voted: the objType of the chosen {@link VotingConfigObject}.
 */
public class VotingValueObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private int votingValue;

	public int getVotingValue() {
		return votingValue;
	}

	public void setVotingValue(int votingValue) {
		this.votingValue = votingValue;
	}
}
