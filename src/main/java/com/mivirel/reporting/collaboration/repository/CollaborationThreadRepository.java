/*
 * Looks up collaboration threads through queries derived from method names on owner and creation
 * fields, and through JPQL that reaches threads via CollaborationUser membership rows, limited to
 * non-archived threads with a caller-chosen active flag.
 */
package com.mivirel.reporting.collaboration.repository;

import com.mivirel.reporting.collaboration.entity.CollaborationThread;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The Interface CollaborationThreadRepository.
 */
@Repository
public interface CollaborationThreadRepository extends GenericCollaborationRepository<CollaborationThread, Long> {

	/**
	 * Find the active, non-archived thread of an owner.
	 *
	 * @param   id
	 *            the owner id
	 * @return   the collaboration thread
	 */
	CollaborationThread findByActiveTrueAndStatusTrueAndArchiveFalseAndOwnerId(Long id);

	List<CollaborationThread> findByOwnerId(Long id, Pageable pageable);

	/**
	 * Yields one thread per matching membership row of the user; archived threads are always left
	 * out, while active is a filter the caller supplies.
	 */
	@Query("select cu.collaborationThread from CollaborationUser cu where cu.collaborationThread.archive = FALSE AND cu.collaborationThread.active = :active AND cu.user.id = :userId")
	List<CollaborationThread> findAllThreadsByUserId(@Param("userId") Long id, @Param("active") Boolean active, Pageable pageable);

	/**
	 * Counts the same membership rows as the query above without paging, giving the total across
	 * its pages.
	 */
	@Query("select count(cu.collaborationThread) from CollaborationUser cu where cu.collaborationThread.archive = FALSE AND cu.collaborationThread.active = :active AND cu.user.id = :userId ")
	int findCountAllThreadsByUserId(@Param("userId") Long id, @Param("active") Boolean active);

	/**
	 * Uses a strict less-than, so a thread created exactly at the given date is left out, and it
	 * must also have a creator among userIds.
	 */
	List<CollaborationThread> findByCreatedDateLessThanAndCreatedByIn(Date date, Collection<Long> userIds);

	List<CollaborationThread> findByCreatedDateLessThan(Date date);

	/**
	 * Matches threads whose createdBy value is any of the given ids.
	 */
	List<CollaborationThread> findByCreatedByIn(Collection<Long> userIds);
}
