/*
 * Repository for thread posts that pairs a paged lookup by thread id with a count over the same
 * filter, so callers can page posts and report the total.
 */
package com.mivirel.reporting.collaboration.repository;

import com.mivirel.reporting.collaboration.entity.CollaborationThreadPost;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * The Interface CollaborationThreadPostRepository.
 */
@Repository
public interface CollaborationThreadPostRepository extends GenericCollaborationRepository<CollaborationThreadPost, Long> {

	/**
	 * The Pageable sets the page, the size and any sort, and the thread filter comes from the
	 * method name.
	 */
	List<CollaborationThreadPost> findByCollaborationThreadId(Long collaborationThreadId, Pageable pageable);

	long countByCollaborationThreadId(Long collaborationThreadId);
}
