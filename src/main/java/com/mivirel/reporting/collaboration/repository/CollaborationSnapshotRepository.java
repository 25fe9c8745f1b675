package com.mivirel.reporting.collaboration.repository;

import com.mivirel.reporting.collaboration.entity.CollaborationSnapshot;
import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.collaboration.entity.Snapshot;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The Interface CollaborationSnapshotRepository.
 */
@Repository
public interface CollaborationSnapshotRepository extends GenericCollaborationRepository<CollaborationSnapshot, Long> {

  /**
   * Find snapshots by collaboration thread id.
   *
   * @param collaborationThreadId the collaboration thread id
   * @param pageable pageable
   * @return the list of snapshot
   */
  @Query("select cs.snapshot from CollaborationSnapshot cs where cs.collaborationThread.id = :id")
  List<Snapshot> findSnapshotsByCollaborationThreadId(@Param("id") Long collaborationThreadId, final Pageable pageable);

  /**
   * Find collaboration threads by snapshot id.
   *
   * @param snapShotId the snap shot id
   * @param pageable pageable
   * @return the list of collaboration thread
   */
  @Query("select cs.collaborationThread from CollaborationSnapshot cs where cs.snapshot.id = :id")
  List<CollaborationThread> findCollaborationThreadsBySnapshotId(@Param("id") Long snapShotId, final Pageable pageable);

  /**
   * Find unassigned threads by snapshot.
   *
   * @param snapshotId the snapshot id
   * @param userId     the user id
   * @return the list
   */
  @Query("select cs.collaborationThread from CollaborationSnapshot cs where cs.collaborationThread.status = true and "
                + "cs.collaborationThread.active = true and cs.snapshot.id != :snapshotId and cs.collaborationUser.user.id = :userId")
  public List<CollaborationThread> findUnassignedThreadsBySnapshot(@Param("snapshotId") Long snapshotId,
                                                                   @Param("userId") Long userId);
  
  /**
   * Find by collaboration thread and snapshot.
   *
   * @param collaborationThread the collaboration thread
   * @param snapshot the snapshot
   * @return the collaboration snapshot
   */
  CollaborationSnapshot findByCollaborationThreadAndSnapshot (CollaborationThread collaborationThread, Snapshot snapshot);

  /**
   * Id-based form of findByCollaborationThreadAndSnapshot, resolved through collaborationThread.id
   * and snapshot.id, so callers need no loaded entities. Returns null when nothing matches; more
   * than one match makes Spring Data throw IncorrectResultSizeDataAccessException, so at most one
   * link per thread and snapshot is expected.
   */
  CollaborationSnapshot findByCollaborationThreadIdAndSnapshotId(Long threadId, Long snapshotId);
}
