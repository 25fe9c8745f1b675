package com.mivirel.reporting.collaboration.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * VotingRequestStats
 * 
 * 
 */
public class VotingRequestStatsDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	private String votingValue;

	/**
	 * Date is mutable and is kept by reference, so changing it after setVotedAt changes this DTO
	 * too.
	 */
	private Date votedAt;

	/**
	 * Kept as a Long alongside the String votedBy, so the two can be filled from different
	 * sources.
	 */
	private Long collabUser;

	private String votedBy;

	/**
	 * A plain id rather than a VotingRequestDTO reference, so it can be set without loading the
	 * request.
	 */
	private Long votingRequestId;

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
	 * @return the votingValue
	 */
	public String getVotingValue() {
		return votingValue;
	}

	/**
	 * @param votingValue
	 *            the votingValue to set
	 */
	public void setVotingValue(String votingValue) {
		this.votingValue = votingValue;
	}

	/**
	 * @return the votedAt
	 */
	public Date getVotedAt() {
		return votedAt;
	}

	/**
	 * @param votedAt
	 *            the votedAt to set
	 */
	public void setVotedAt(Date votedAt) {
		this.votedAt = votedAt;
	}

	/**
	 * @return the collabUser
	 */
	public Long getCollabUser() {
		return collabUser;
	}

	/**
	 * @param collabUser
	 *            the collabUser to set
	 */
	public void setCollabUser(Long collabUser) {
		this.collabUser = collabUser;
	}

	/**
	 * @return the votingRequestId
	 */
	public Long getVotingRequestId() {
		return votingRequestId;
	}

	/**
	 * @param votingRequestId
	 *            the votingRequestId to set
	 */
	public void setVotingRequestId(Long votingRequestId) {
		this.votingRequestId = votingRequestId;
	}

	/**
	 * @return the votedBy
	 */
	public String getVotedBy() {
		return votedBy;
	}

	/**
	 * @param votedBy
	 *            the votedBy to set
	 */
	public void setVotedBy(String votedBy) {
		this.votedBy = votedBy;
	}
}
