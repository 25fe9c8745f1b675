package com.mivirel.reporting.collaboration.repository;

import com.mivirel.reporting.collaboration.entity.VotingRequestStats;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The Interface VotingRequestStatsRepository.
 */
@Repository
public interface VotingRequestStatsRepository extends GenericCollaborationRepository<VotingRequestStats, Long> {

	/**
	 * Get list of Voting Request Stats for a voting.
	 *
	 * @param votingRequestId the voting request id
	 * @return the list
	 */
	List<VotingRequestStats> findByVotingRequestId(Long votingRequestId);
	
	/**
	 * Find by voting request id and collaboration user id.
	 *
	 * @param votingRequestId the voting request id
	 * @param collaborationUserId the collaboration user id
	 * @return the voting request stats
	 */
	VotingRequestStats findByVotingRequestIdAndCollaborationUserId(Long votingRequestId, Long collaborationUserId);

}
