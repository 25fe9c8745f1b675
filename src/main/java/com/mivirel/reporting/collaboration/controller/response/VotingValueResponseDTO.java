/*
 * Describes one voting choice: its label, display order, vote count, progress and the int value it
 * submits. It inherits the base response fields.
 */
package com.mivirel.reporting.collaboration.controller.response;

public class VotingValueResponseDTO extends BaseCollaborationResponseDTO {

	private static final long serialVersionUID = 1L;

	private String label;
	private int order;
	/**
	 * votes and progress are boxed Longs, null until set, unlike order and votingSubmitValue,
	 * which default to 0.
	 */
	private Long votes;
	private Long progress;
	/**
	 * An int that defaults to 0 when unset.
	 */
	private int votingSubmitValue;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public Long getVotes() {
		return votes;
	}

	public void setVotes(Long votes) {
		this.votes = votes;
	}

	public Long getProgress() {
		return progress;
	}

	public void setProgress(Long progress) {
		this.progress = progress;
	}

	public int getVotingSubmitValue() {
		return votingSubmitValue;
	}

	public void setVotingSubmitValue(int votingSubmitValue) {
		this.votingSubmitValue = votingSubmitValue;
	}
}
