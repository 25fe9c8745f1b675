package com.mivirel.reporting.collaboration.repository;

import com.mivirel.reporting.collaboration.annotation.Annotation;
import com.mivirel.reporting.collaboration.entity.CollaborationSnapshot;
import com.mivirel.reporting.collaboration.entity.CollaborationSnapshotAnnotation;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The Interface CollaborationSnapshotAnnotationRepository.
 */
@Repository
public interface CollaborationSnapshotAnnotationRepository
              extends GenericCollaborationRepository<CollaborationSnapshotAnnotation, Long> {

  /**
   * Find all annotations by snapshot id.
   *
   * @param snapshotId the snapshot id
   * @return the list
   */
  @Query("select csa.annotation from CollaborationSnapshotAnnotation csa where csa.collaborationSnapshot.snapshot.id = :snapshotId")
  public List<Annotation> findAllAnnotationsBySnapshot(@Param("snapshotId") Long snapshotId);

  /**
   * Annotation count by snapshot.
   *
   * @param snapshotId the snapshot id
   * @return the long value
   */
  @Query("select count(csa.status) from CollaborationSnapshotAnnotation csa where csa.collaborationSnapshot.snapshot.id = :snapshotId")
  public long annotationCountBySnapshot(@Param("snapshotId") Long snapshotId);

  /**
   * Find all annotations by thread id.
   *
   * @param collaborationThreadId the collaboration thread id
   * @return the list
   */
  @Query("select csa.annotation from CollaborationSnapshotAnnotation csa where csa.collaborationSnapshot.collaborationThread.id = :threadId")
  public List<Annotation> findAllAnnotationsByThread(@Param("threadId") Long collaborationThreadId);

  /**
   * Annotation count by thread id.
   *
   * @param collaborationThreadId the collaboration thread id
   * @return the long value
   */
  @Query("select count(csa.status) from CollaborationSnapshotAnnotation csa where csa.collaborationSnapshot.collaborationThread.id = :threadId")
  public long annotationCountByThread(@Param("threadId") Long collaborationThreadId);
  
  /**
   * Find all annotations by CollaborationSnapshot.
   *
   * @param collaborationSnapshot the collaboration snapshot
   * @return the list
   */
  @Query("select csa.annotation from CollaborationSnapshotAnnotation csa where csa.collaborationSnapshot = :collabShot")
  public List<Annotation> findAllAnnotationsByCollabShot(@Param("collabShot") CollaborationSnapshot collaborationSnapshot);

  /**
   * Annotation count by collaboration snapshot.
   *
   * @param collaborationSnapshot the collaboration snapshot
   * @return the long value
   */
  @Query("select count(csa.status) from CollaborationSnapshotAnnotation csa where csa.collaborationSnapshot = :collabShot")
  public long annotationCountByCollabSnapshot(@Param("collabShot") CollaborationSnapshot collaborationSnapshot);

  /**
   * Find by collaboration snapshot and status true.
   *
   * @param collaborationSnapshot the collaboration snapshot
   * @param pageable the pageable
   * @return the list
   */
  List<CollaborationSnapshotAnnotation> findByCollaborationSnapshotAndStatusTrue(CollaborationSnapshot collaborationSnapshot, Pageable pageable);

  /**
   * Find by collaboration snapshot and collaboration users; an empty user list matches all users.
   *
   * @param collaborationSnapshot the collaboration snapshot
   * @param userIds the collaboration user ids
   * @return the list
   */
 default List<CollaborationSnapshotAnnotation> findByCollaborationSnapshotAndCollabUsers(
		 CollaborationSnapshot collaborationSnapshot, List<Long> userIds) {
	    // The filter is built when findAll runs, from two optional parts joined by AND. A null
	    // snapshot or an empty userIds list becomes cb.conjunction(), which is always true, so
	    // that part drops out; with both absent every annotation row is returned. userIds itself
	    // must not be null, since isEmpty() is called on it inside the lambda. Ids are matched
	    // against the collaborationUser association with IN, e.g. [4, 9] keeps only rows whose
	    // user is 4 or 9. The intersection cast makes the lambda Serializable as well as a
	    // Specification.
	    return findAll((Specification<CollaborationSnapshotAnnotation> & Serializable) (root, cq, cb) -> cb.and(
	        collaborationSnapshot == null
	            ? cb.conjunction()
	            : cb.equal(root.get("collaborationSnapshot"), collaborationSnapshot),
	        userIds.isEmpty()
	            ? cb.conjunction()
	            : root.get("collaborationUser").in(userIds)));
  }
}
