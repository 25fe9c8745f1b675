package com.mivirel.reporting.collaboration.repository;

import com.mivirel.reporting.collaboration.entity.CollaborationUser;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The Interface CollaborationUserRepository.
 */
@Repository
public interface CollaborationUserRepository extends GenericCollaborationRepository<CollaborationUser, Long> {

  /**
   * Find CollaborationUsers associated with the threadId.
   *
   * @param threadId
   *          the thread id
   * @param userId
   *          the user id
   * @return the collaboration user
   */
  CollaborationUser findByCollaborationThreadIdAndUserId(Long threadId, Long userId);
  /**
   * Find CollaborationUsers associated with the threadId.
   *
   * @param threadId
   *          the thread id
   * @param id
   *          the id
   * @return the collaboration user
   */
  CollaborationUser findByCollaborationThreadIdAndId(Long threadId, Long id);

  /**
   * Find all active collaboration users assigned to a collaboration thread.
   *
   * @param threadId the threadId
   * @return the list of active CollaborationUser
   */
  List<CollaborationUser> findByCollaborationThreadIdAndStatusTrue(Long threadId);

  /**
   * Count of active collaboration users assigned to a collaboration thread.
   *
   * @param threadId the threadId
   * @return the long value
   */
  long countByCollaborationThreadIdAndStatusTrue(Long threadId);
  
  /**
   * Find collaboration users by collaboration thread id and snapshot id.
   *
   * @param threadId the thread id
   * @param snapshotId the snapshot id
   * @return the list
   */
  @Query("select cs.collaborationUser from CollaborationSnapshot cs where cs.collaborationThread.id = :threadId and cs.snapshot.id = :snapshotId")
  List<CollaborationUser> findByCollaborationThreadIdAndSnapshotId(@Param("threadId") Long threadId, 
		  																											 @Param("snapshotId") Long snapshotId);

  
  /**
   * Find all collaboration user which associated with collaboration shot.
   *
   * @param collabShotId the collab shot id
   * @return the list
   */
   @Query("select csa.collaborationUser from CollaborationSnapshotAnnotation csa "
		  + "where csa.collaborationSnapshot.id = :collabShotId")
  List<CollaborationUser> findByCollabShotId(@Param("collabShotId") Long collabShotId);

}
