package com.mivirel.reporting.collaboration.voting;

import java.io.Serializable;

/**
 * One choice of a voting configuration: its label and the value a vote for it submits.
 */
public class VotingConfigObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private int objType;
	private String votingName;

	public int getObjType() {
		return objType;
	}

	public void setObjType(int objType) {
		this.objType = objType;
	}

	public String getVotingName() {
		return votingName;
	}

	public void setVotingName(String votingName) {
		this.votingName = votingName;
	}

	@Override
	public String toString() {
		return "VotingConfigObject [objType=" + objType + ", votingName=" + votingName + "]";
	}
}
