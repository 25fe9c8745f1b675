/*
 * Manages annotations drawn on collaboration snapshots: it counts, lists, soft-removes, creates
 * and updates them, and persists each as a CollaborationSnapshotAnnotation row that wraps an
 * Annotation object. Snapshots are resolved from a thread id plus snapshot id, and every write
 * writes an audit entry through the inherited newAuditLog. Saving first requires both the snapshot
 * and the user's collaborator record, then builds the Annotation from the request, saves it,
 * audits it, and for a CREATE action publishes a system post in the thread. Listing methods return
 * Annotations whose id is the row id and whose sequence numbers start at 1.
 */
package com.mivirel.reporting.collaboration.service.impl;

import com.mivirel.reporting.collaboration.annotation.Annotation;
import com.mivirel.reporting.collaboration.annotation.AnnotationBadgetBoundData;
import com.mivirel.reporting.collaboration.annotation.AnnotationRectangleShape;
import com.mivirel.reporting.collaboration.annotation.AnnotationShape;
import com.mivirel.reporting.collaboration.annotation.AnnotationShapeGeometry;
import com.mivirel.reporting.collaboration.annotation.AnnotationShapeStyle;
import com.mivirel.reporting.collaboration.annotation.builder.AnnotationBuilder;
import com.mivirel.reporting.collaboration.controller.request.AnnotationBadgetBoundRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.CreateCollaborationThreadPostDTO;
import com.mivirel.reporting.collaboration.controller.request.RemoveAnnotationRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.SaveAnnotationRequestDTO;
import com.mivirel.reporting.collaboration.entity.CollaborationSnapshot;
import com.mivirel.reporting.collaboration.entity.CollaborationSnapshotAnnotation;
import com.mivirel.reporting.collaboration.entity.CollaborationUser;
import com.mivirel.reporting.collaboration.enums.Action;
import com.mivirel.reporting.collaboration.enums.CollaborationAuditLogType;
import com.mivirel.reporting.collaboration.enums.CollaborationThreadPostAuthorTypes;
import com.mivirel.reporting.collaboration.enums.CollaborationThreadPostTypes;
import com.mivirel.reporting.collaboration.exception.AnnotationException;
import com.mivirel.reporting.collaboration.exception.CollaborationThreadException;
import com.mivirel.reporting.collaboration.repository.CollaborationSnapshotAnnotationRepository;
import com.mivirel.reporting.collaboration.repository.CollaborationSnapshotRepository;
import com.mivirel.reporting.collaboration.repository.CollaborationUserRepository;
import com.mivirel.reporting.collaboration.service.IAnnotationService;
import com.mivirel.reporting.collaboration.service.ICollaborationThreadPostService;
import com.mivirel.reporting.collaboration.util.CollaborationBeanUtils;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.UserRepository;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AnnotationService extends AbstractCollaborationService implements IAnnotationService {

	private static final Logger LOGGER = LoggerFactory.getLogger(AnnotationService.class);

	@Autowired
	private CollaborationSnapshotRepository collaborationSnapshotRepository;
	
	@Autowired
	private CollaborationSnapshotAnnotationRepository collaborationSnapshotAnnotationRepository;
	
	@Autowired
	private CollaborationUserRepository collaborationUserRepository;
	
	/**
	 * Used only by saveAnnotation, to publish the thread post that announces a new annotation.
	 */
	@Autowired
	private ICollaborationThreadPostService collaborationThreadPostService;
	
	/**
	 * Used to turn each row's creator id into a login when listing all annotations.
	 */
	@Autowired
	private UserRepository userRepository;
	
	/**
	 * Check Annotations available by given {@link CollaborationSnapshot} object
	 */
	@Override
	@Transactional
	public boolean checkExistAnnotationsByCollabShot(CollaborationSnapshot collaborationSnapshot) {
		
		long count = 0;
		
		// A null snapshot returns false without running the count query.
		if (collaborationSnapshot == null) {
			return false;
		}
		
		count = collaborationSnapshotAnnotationRepository.annotationCountByCollabSnapshot(collaborationSnapshot);
		
		// Returns true only when the snapshot has zero annotations, so one or more annotations
		// gives false.
		return count == 0;
	}
	
	/**
	 * Check Annotations available by given thread or snapshotId
	 */
	@Override
	@Transactional
	public boolean checkExistAnnotations(Long id, boolean isThreadId) {
		long count = 0;

		// The flag decides whether id is passed to the thread-based or the snapshot-based count
		// query; the zero test below is the same either way.
		if (isThreadId) {
			count = collaborationSnapshotAnnotationRepository.annotationCountByThread(id);
		} else {
			count = collaborationSnapshotAnnotationRepository.annotationCountBySnapshot(id);
		}
		return count == 0;
	}
	
	/**
	 * Find All annotations by given collaboration thread and snapshot
	 */
	@Override
	@Transactional
	public List<Annotation> findAllAnnotationsByThreadIdAndSnapshotId(Long threadId, Long snapshotId) throws AnnotationException {
		List<Annotation> annotations = null;
		AtomicInteger atomicInteger = new AtomicInteger(1);
		CollaborationSnapshot collaborationSnapshot = collaborationSnapshotRepository
				.findByCollaborationThreadIdAndSnapshotId(threadId, snapshotId);

		// Unlike the count methods, an unknown thread and snapshot pair is an error here rather
		// than an empty result.
		if (collaborationSnapshot == null) {
			LOGGER.info("Collabshot does not exist with thread [{}] and snapshot [{}]", threadId, snapshotId);
			throw new AnnotationException("Collabshot does not exist");
		}

		// Only rows with status true are returned, so annotations soft-removed by removeAnnotation
		// are left out; rows are sorted by created date.
		List<CollaborationSnapshotAnnotation> collaborationSnapshotAnnotations = collaborationSnapshotAnnotationRepository
				.findByCollaborationSnapshotAndStatusTrue(collaborationSnapshot,
						CollaborationBeanUtils.buildCreatedDateSort(-1, -1));
		

		annotations = collaborationSnapshotAnnotations.stream().map(item -> {										
			// Looks up the user once per row to replace the stored creator id with that user's
			// login.
			User user = userRepository.getOne(item.getCreatedBy());
			Annotation annotation = item.getAnnotation();
			annotation.setCreatedBy(user.getLogin());
			// The returned id is the row id, which is the id that removeAnnotation and the update
			// path of saveAnnotation load rows by.
			annotation.setId(item.getId());
			return annotation;
		}).collect(Collectors.toList());
		
		// Numbers follow the query order, so three rows come back with sequences 1, 2 and 3.
		annotations.stream().forEach(annotation -> annotation.setSequence(atomicInteger.getAndIncrement()));
		
		LOGGER.debug("Returning annotations for collabshot [{}] and annotations size is [{}]", collaborationSnapshot.getId(), annotations.size());

		return annotations;
	}
	
	/**
	 * Find annotations by collaboration snapshot and associated users
	 */
	@Override
	@Transactional
	public List<Annotation> findByCollabShotAndCollabUsers(Long threadId, Long snapshotId, List<Long> ids) throws AnnotationException {
		List<Annotation> annotations = null;
		AtomicInteger atomicInteger = new AtomicInteger(1);
		CollaborationSnapshot collaborationSnapshot = collaborationSnapshotRepository
				.findByCollaborationThreadIdAndSnapshotId(threadId, snapshotId);

		if (collaborationSnapshot == null) {
			LOGGER.info("Collabshot does not exist with thread [{}] and snapshot [{}]", threadId, snapshotId);
			throw new AnnotationException("Collabshot does not exist");
		}

		// Rows are selected by the given collaborator ids; unlike the method above, createdBy is
		// not replaced with a login here.
		List<CollaborationSnapshotAnnotation> collaborationSnapshotAnnotations = collaborationSnapshotAnnotationRepository
				.findByCollaborationSnapshotAndCollabUsers(collaborationSnapshot, ids);
		

		annotations = collaborationSnapshotAnnotations.stream().map(item -> {										
			Annotation annotation = item.getAnnotation();
			annotation.setId(item.getId());
			return annotation;
		}).collect(Collectors.toList());
		
		annotations.stream().forEach(annotation -> annotation.setSequence(atomicInteger.getAndIncrement()));

		return annotations;
	}
	
	/**
	 * Remove annotation from the system (Soft remove)
	 */
	@Override
	@Transactional
	public boolean removeAnnotation(RemoveAnnotationRequestDTO removeAnnotationRequestDTO) throws AnnotationException {
		
		boolean result = false;
		
		// getOne gives a reference to the row, so an unknown id fails when the ownership check
		// first reads it.
		CollaborationSnapshotAnnotation collaborationSnapshotAnnotation = collaborationSnapshotAnnotationRepository.getOne(removeAnnotationRequestDTO.getAnnotationId());
		
		// Only the creator can remove an annotation: the stored creator id must equal the
		// logged-in user's id, while the login in the request is used only for the audit entry and
		// the log.
		if (!collaborationSnapshotAnnotation.getCreatedBy().equals(getLoggedInUserId())) {
			throw new AnnotationException("Annotation cannot be removed due to ownership");
		}
		
		// Soft delete: the row stays, but status false keeps it out of the status-true listing.
		collaborationSnapshotAnnotation.setStatus(Boolean.FALSE);
		collaborationSnapshotAnnotationRepository.save(collaborationSnapshotAnnotation);
				
		// Add audit
		newAuditLog(CollaborationAuditLogType.ANNOTATION_REMOVE, removeAnnotationRequestDTO.getAnnotationId(), removeAnnotationRequestDTO.getLogin());
				
		LOGGER.info("Annotation removed by email [{}] of annotation id [{}]",removeAnnotationRequestDTO.getLogin(), removeAnnotationRequestDTO.getAnnotationId());
		
		// Reaching here always yields true; every failure above throws instead.
		result = true;
		
		return result;
	}
	
	/**
	 * Save or Update annotation
	 */
	@Override
	@Transactional
	public Long saveAnnotation(SaveAnnotationRequestDTO annotationRequestDTO) throws AnnotationException {
		Long id = 0L;		
		LOGGER.debug("Save annotation request processing in service for thread id [{}] and snapshot id [{}]",annotationRequestDTO.getThreadId(), annotationRequestDTO.getSnapshotId());
		
		CollaborationSnapshot collaborationSnapshot = collaborationSnapshotRepository.findByCollaborationThreadIdAndSnapshotId(annotationRequestDTO.getThreadId(), annotationRequestDTO.getSnapshotId());
		
		// Check collaboration snapshot exist
		if (collaborationSnapshot == null) {
			throw new AnnotationException("Collaboration snapshot does not exist");
		}
		
		// Check collaboration user exists
		CollaborationUser collaborationUser = collaborationUserRepository.findByCollaborationThreadIdAndUserId(annotationRequestDTO.getThreadId(), annotationRequestDTO.getUserId());
		
		if (collaborationUser == null) {
			throw new AnnotationException("Collaboration user does not exist");
		}
		
		// Built from the request's first shape only; the id it carries decides between create and
		// update.
		Annotation annotation = buildAnnotationRequest(annotationRequestDTO);
		
		CollaborationSnapshotAnnotation collaborationSnapshotAnnotation = new CollaborationSnapshotAnnotation();
		
		// Only a new annotation keeps this timestamp, because the update branch replaces the
		// object with the stored row.
		collaborationSnapshotAnnotation.setAnnotationAt(new Date());
		
		// Update flow on annotation
		if (annotation.getId() != null && annotation.getId()  > 0) {
			collaborationSnapshotAnnotation = collaborationSnapshotAnnotationRepository.getOne(annotation.getId());
			
			// An update may only target an annotation on the snapshot named in the same request.
			if (collaborationSnapshotAnnotation.getCollaborationSnapshot() == null
					|| !collaborationSnapshot.getId().equals(collaborationSnapshotAnnotation.getCollaborationSnapshot().getId())) {
				throw new AnnotationException("Annotation does not belong to the collaboration snapshot");
			}
			
			// Ownership on update is checked against the userId in the request, not the logged-in
			// user as in removeAnnotation.
			if (collaborationSnapshotAnnotation.getCreatedBy() == null
					|| !collaborationSnapshotAnnotation.getCreatedBy().equals(annotationRequestDTO.getUserId())) {
				throw new AnnotationException("Annotation cannot be updated due to ownership");
			}
			
			LOGGER.info("Annotation update processing for annotation id [{}]", annotation.getId());
		}
		
		collaborationSnapshotAnnotation.setCollaborationSnapshot(collaborationSnapshot);
		collaborationSnapshotAnnotation.setCollaborationUser(collaborationUser);
		// Status is set to true on both paths, so updating a soft-removed annotation makes it
		// active again.
		collaborationSnapshotAnnotation.setStatus(true);
		collaborationSnapshotAnnotation.setAnnotation(annotation);
				
		collaborationSnapshotAnnotationRepository.save(collaborationSnapshotAnnotation);
				
		// This row id is what the method returns and what the audit entry and the thread post
		// refer to.
		id = collaborationSnapshotAnnotation.getId();
		
		// Add audit
		if (annotation.getId() != null && annotation.getId() > 0) {
			newAuditLog(CollaborationAuditLogType.ANNOTATION_UPDATE, id, annotationRequestDTO.getLogin());
		} else {
			newAuditLog(CollaborationAuditLogType.ANNOTATION_CREATE, id, annotationRequestDTO.getLogin());
		}
		
		// Add post
		if (annotationRequestDTO.getAction().equals(Action.CREATE)) {
			Map<CollaborationThreadPostTypes, Long> attributes = new LinkedHashMap<CollaborationThreadPostTypes, Long>();
			// Links the post to the saved annotation's row id.
			attributes.put(CollaborationThreadPostTypes.ANNOTATION, id);
			try {
				CreateCollaborationThreadPostDTO collaborationThreadPostDTO = new CreateCollaborationThreadPostDTO();
				collaborationThreadPostDTO.setComments(annotation.getText());
				collaborationThreadPostDTO.setLogin(annotationRequestDTO.getLogin());
				collaborationThreadPostDTO.setUserId(annotationRequestDTO.getUserId());
				collaborationThreadPostDTO.setThreadId(annotationRequestDTO.getThreadId());
				Long postId = collaborationThreadPostService.savePost(collaborationThreadPostDTO, attributes, CollaborationThreadPostAuthorTypes.SYSTEM, CollaborationThreadPostTypes.ANNOTATION);
				LOGGER.info("Post save processed and saved id [{}]", postId);
			} catch (CollaborationThreadException e) {
				LOGGER.error("Thread exception during post persist [{}]", e);
			}			
		}
		
		LOGGER.debug("Annotation created for snapshot [{}] and returned id [{}]",annotationRequestDTO.getSnapshotId(), id);
		
		LOGGER.info("Annotation processed for snapshot [{}] and thread [{}]",annotationRequestDTO.getSnapshotId(), annotationRequestDTO.getThreadId());
		
		return id;
	}
	
	/**
	 * Build annotation from the round trip object.
	 */
	private Annotation buildAnnotationRequest(SaveAnnotationRequestDTO annotationRequestDTO) {
		// Geometry comes from the first shape's x, y, height and width; an empty shape list throws
		// IndexOutOfBoundsException.
		AnnotationShapeGeometry annotationShapeGeometry = new AnnotationShapeGeometry();
		annotationShapeGeometry.addShapeParameter("x",annotationRequestDTO.getAnnotation().getShapes().get(0).getGeometry().getX());
		annotationShapeGeometry.addShapeParameter("y",annotationRequestDTO.getAnnotation().getShapes().get(0).getGeometry().getY());
		annotationShapeGeometry.addShapeParameter("height",annotationRequestDTO.getAnnotation().getShapes().get(0).getGeometry().getHeight());
		annotationShapeGeometry.addShapeParameter("width",annotationRequestDTO.getAnnotation().getShapes().get(0).getGeometry().getWidth());
		
		// Style is left at its defaults, since no style value is read from the request.
		AnnotationShapeStyle annotationShapeStyle = new AnnotationShapeStyle();
		
		AnnotationBadgetBoundRequestDTO badgetBoundRequestDTO = annotationRequestDTO.getAnnotation().getBadgetBoundData();
		
		AnnotationBuilder annotationBuilder = new AnnotationBuilder(annotationRequestDTO.getAnnotation().getSrc(),annotationRequestDTO.getAnnotation().getContext());
				
		// Badge bounds are optional and are added only when the request carries them.
		if (badgetBoundRequestDTO != null) {
			AnnotationBadgetBoundData badgetBoundData = new AnnotationBadgetBoundData(badgetBoundRequestDTO.getTop(), badgetBoundRequestDTO.getBottom(),badgetBoundRequestDTO.getLeft(), badgetBoundRequestDTO.getRight());
			annotationBuilder.buildBadgetBoundData(badgetBoundData);
		}
		
		// The stored shape is always a rectangle, whatever the request holds.
		AnnotationShape annotationShape = new AnnotationRectangleShape(annotationShapeGeometry, annotationShapeStyle);
		
		// Each save stamps a fresh created date and marks the annotation editable.
		Annotation annotation = annotationBuilder.createdDate(new Date()).editable(true).text(annotationRequestDTO.getAnnotation().getText()).buildAnnotationShape(annotationShape).build();
		// Copying the request id lets saveAnnotation tell an update from a create.
		annotation.setId(annotationRequestDTO.getAnnotation().getId());
		return annotation;
	}
}
