package com.mivirel.reporting.collaboration.repository;

import com.mivirel.reporting.collaboration.entity.VotingRequest;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The Interface VotingRequestRepository.
 */
@Repository
public interface VotingRequestRepository extends GenericCollaborationRepository<VotingRequest, Long> {

	/**
	 * Get list of Voting Request by thread id.
	 *
	 * @param threadId the thread id
	 * @return the list
	 */
	List<VotingRequest> findByCollaborationThreadId(Long threadId);
}
