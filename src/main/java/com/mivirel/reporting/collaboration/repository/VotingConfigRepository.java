package com.mivirel.reporting.collaboration.repository;

import com.mivirel.reporting.collaboration.entity.VotingConfig;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The Interface VotingConfigRepository.
 */
@Repository
public interface VotingConfigRepository extends GenericCollaborationRepository<VotingConfig, Long> {

	/**
	 * Find default voting config for active and default voting mode.
	 *
	 * @return the voting config
	 */
	VotingConfig findByActiveTrueAndDefaultVotingTrue();

	/**
	 * Find active voting config list.
	 *
	 * @return the list of voting config
	 */
	List<VotingConfig> findByActiveTrue();
}
