package com.mivirel.reporting.collaboration.repository;

import com.mivirel.reporting.collaboration.entity.Snapshot;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The Interface SnapshotRepository.
 */
@Repository
public interface SnapshotRepository extends GenericCollaborationRepository<Snapshot, Long> {

  /**
   * Fetch the active snapshot with the given id.
   *
   * @param id
   *          the snapshot id
   * @return the snapshot
   */
  Snapshot findByActiveTrueAndStatusTrueAndId(Long id);

  /**
   * Find Snapshots by owner_id.
   *
   * @param ownerId
   *          the owner id
   * @return the list
   */
  List<Snapshot> findAllSnapshotsByOwnerId(Long ownerId);


  /**
   * Find Snapshots created by a user.
   *
   * @param ownerId the user id
   * @param page the page
   * @return the list of Snapshots
   */
  List<Snapshot> findByActiveTrueAndStatusTrueAndOwnerId(Long ownerId, Pageable page);

  /**
   * Find collaboration shots by user id.
   *
   * @param userId the user id
   * @return the list
   */
   @Query("select cs.snapshot from CollaborationSnapshot cs where cs.collaborationUser.user.id = :userId")
	List<Snapshot> findAllCollabShotsByUserId(@Param("userId") Long userId);

  /**
   * Fetch the user's snapshots assigned to active threads other than the current thread.
   *
   * @param currentThreadId
   *            the current thread id
   * @param userId
   *            the user id
   * @return the list of Snapshot
   */
  @Query("select cs.snapshot from CollaborationSnapshot cs where cs.collaborationThread.status = true and "
                + "cs.collaborationThread.active = true and cs.collaborationThread.id != :id and cs.collaborationUser.user.id = :userId")
  List<Snapshot> findUnassignedSnapshotsByThread(@Param("id") Long currentThreadId, @Param("userId") Long userId);
}
