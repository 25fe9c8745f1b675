package com.mivirel.reporting.collaboration.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Object for thread voting summary.
 * 
 * 
 */
public class VotingRequestDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	/**
	 * May be null, and the stored object is shared with the caller rather than copied.
	 */
	private VotingConfigDTO votingConfigDTO;

	/**
	 * Held by reference and null until set. The getter returns the same list, so changes by
	 * callers alter this DTO.
	 */
	private List<VotingRequestStatsDTO> votingRequestStatsDTOs;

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
	 * @return the votingConfigDTO
	 */
	public VotingConfigDTO getVotingConfigDTO() {
		return votingConfigDTO;
	}

	/**
	 * @param votingConfigDTO
	 *            the votingConfigDTO to set
	 */
	public void setVotingConfigDTO(VotingConfigDTO votingConfigDTO) {
		this.votingConfigDTO = votingConfigDTO;
	}

	/**
	 * @return the votingRequestStatsDTOs
	 */
	public List<VotingRequestStatsDTO> getVotingRequestStatsDTOs() {
		return votingRequestStatsDTOs;
	}

	/**
	 * @param votingRequestStatsDTOs
	 *            the votingRequestStatsDTOs to set
	 */
	public void setVotingRequestStatsDTOs(
			List<VotingRequestStatsDTO> votingRequestStatsDTOs) {
		this.votingRequestStatsDTOs = votingRequestStatsDTOs;
	}
}
