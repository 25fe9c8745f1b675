/*
 * Maintains the link entities that join snapshots to collaboration threads, from either side, and
 * lists a thread's snapshots for display. Both association methods first delete the links named in
 * the request's removal array. They then build one new link per id in the addition array, stamped
 * with the current time and the user's membership in that thread, add the links to the owning
 * snapshot or thread and save that owner. The listing method reads a thread's snapshots in a sort
 * built by CollaborationBeanUtils. It then fetches each snapshot's link to that thread, asks the
 * annotation service for its removable flag and attaches a Base64 thumbnail.
 */
package com.mivirel.reporting.collaboration.service.impl;

import com.mivirel.reporting.collaboration.controller.request.AssociateSnapshotRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.AssociateThreadRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.GetSnapshotRequestDTO;
import com.mivirel.reporting.collaboration.controller.response.SnapshotResponseDTO;
import com.mivirel.reporting.collaboration.entity.CollaborationSnapshot;
import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.collaboration.entity.CollaborationUser;
import com.mivirel.reporting.collaboration.entity.Snapshot;
import com.mivirel.reporting.collaboration.exception.AnnotationException;
import com.mivirel.reporting.collaboration.exception.CollaborationSnapshotException;
import com.mivirel.reporting.collaboration.repository.CollaborationSnapshotRepository;
import com.mivirel.reporting.collaboration.repository.CollaborationThreadRepository;
import com.mivirel.reporting.collaboration.repository.CollaborationUserRepository;
import com.mivirel.reporting.collaboration.repository.SnapshotRepository;
import com.mivirel.reporting.collaboration.service.IAnnotationService;
import com.mivirel.reporting.collaboration.service.ICollaborationSnapshotService;
import com.mivirel.reporting.collaboration.util.CollaborationBeanUtils;
import com.mivirel.reporting.collaboration.util.ObjectAdaptorUtils;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CollaborationSnapshotService extends AbstractCollaborationService
		implements ICollaborationSnapshotService {

	private static final Logger LOGGER = LoggerFactory.getLogger(CollaborationSnapshotService.class);
	
	@Autowired
	private SnapshotRepository snapshotRepository;
	@Autowired
	private CollaborationThreadRepository collaborationThreadRepository;
	@Autowired
	private CollaborationUserRepository collaborationUserRepository;
	@Autowired
	private CollaborationSnapshotRepository collaborationSnapshotRepository;
	/**
	 * Used only when listing, to set each snapshot's removable flag from the annotations on its
	 * link to the thread.
	 */
	@Autowired
	private IAnnotationService annotationService;
	
	/**
	 * Associate Snapshot with Collaboration Thread.
	 * One snapshot can have multiple threads associated.
	 */
	@Override
	@Transactional(rollbackFor = CollaborationSnapshotException.class)
	public boolean associateSnapshot(AssociateSnapshotRequestDTO associateSnapshotRequestDTO)
			throws CollaborationSnapshotException {

		// Stays false until the save succeeds; any exception leaves the method before it is set,
		// so a caller that gets a return value always gets true.
		boolean result = false;
		Object paramArray[] = { associateSnapshotRequestDTO.getId(),
				associateSnapshotRequestDTO.getCollabThreads(), associateSnapshotRequestDTO.getLogin() };
		LOGGER.info("Associating snapshot [{}] with threads [{}} by user email [{}]", paramArray);
		
		// getOne gives a JPA reference without reading the row; every new link built below points
		// to this same instance.
		Snapshot snapshot =  snapshotRepository.getOne(associateSnapshotRequestDTO.getId());
		Long[] addThreads = associateSnapshotRequestDTO.getCollabThreads();
		Long[] removeThreads = associateSnapshotRequestDTO.getRemovedCollabThreads();
		
		
		
		
		// Removals run before additions, so for an id such as 7 found in both arrays the existing
		// link to thread 7 is deleted and a fresh one is then built with a new attach time.
		if (ArrayUtils.isNotEmpty(removeThreads)) {
			for (int i = 0; i < removeThreads.length; i++) {
				// The lookup pairs the thread id from the array with the snapshot id from the
				// request, so only this snapshot's link to that thread is removed.
				CollaborationSnapshot collaborationSnapshot = collaborationSnapshotRepository.findByCollaborationThreadIdAndSnapshotId(removeThreads[i], associateSnapshotRequestDTO.getId());
				collaborationSnapshotRepository.delete(collaborationSnapshot);
				 
					
				}
			}
					
		
		if(ArrayUtils.isNotEmpty(addThreads)) {
		for(int i=0; i <addThreads.length; i++) {
			
			CollaborationThread collaborationThread =	collaborationThreadRepository.getOne(addThreads[i]);
			// The link's user is the membership row for the request's user id in this particular
			// thread, looked up per thread because the query is keyed by thread id as well as user
			// id.
			CollaborationUser collaborationUser =	collaborationUserRepository.findByCollaborationThreadIdAndUserId(addThreads[i], associateSnapshotRequestDTO.getUserId());
			CollaborationSnapshot collaborationSnapshot = new CollaborationSnapshot();
			
			collaborationSnapshot.setCollaborationThread(collaborationThread);
			collaborationSnapshot.setCollaborationUser(collaborationUser);
			collaborationSnapshot.setAttachedAt(new Date());
			collaborationSnapshot.setSnapshot(snapshot);
			// Links are added to the snapshot's collection instead of being saved one by one; the
			// single save after the loop writes the snapshot.
			snapshot.addCollabShot(collaborationSnapshot);
			
		
			
		}
		}
		
		
		snapshotRepository.save(snapshot);
		
		result=true;
		// The name is logged in its en localization, and only the added thread ids are logged, not
		// the removed ones.
		LOGGER.info("Snapshot [{}] successfully associated with threads [{}]", snapshot.getName().getLocalizedString("en"), addThreads);		
		
		
		
		
		return result;
	}

	/**
	 * get all snapshots associated with collaboration thread
	 */
	@Override
	@Transactional(readOnly = true)
	public List<SnapshotResponseDTO> findAllSnapshotsByThreadId(GetSnapshotRequestDTO snapshotRequestDTO)
			throws CollaborationSnapshotException {
		// Fetched as a reference so that each snapshot's link can be looked up by thread and
		// snapshot entities below.
		CollaborationThread collaborationThread = collaborationThreadRepository.getOne(snapshotRequestDTO.getThreadId());
		LOGGER.info("Fetching snapshots of owner [{}] and thread [{}]", snapshotRequestDTO.getLogin(),
													snapshotRequestDTO.getThreadId());
		// A list query, so a thread with no snapshots gives an empty list and the mapping lambda
		// never runs.
		List<Snapshot> snapshots = collaborationSnapshotRepository.findSnapshotsByCollaborationThreadId(snapshotRequestDTO.getThreadId(),
													CollaborationBeanUtils.buildLastModifiedSort(-1, -1));
		
		List<SnapshotResponseDTO> snapshotResponseDTOs = snapshots.stream().map(snapshot -> {
			
			// One extra query per snapshot, because annotations are checked against the link
			// entity, not the snapshot itself.
			CollaborationSnapshot collaborationSnapshot = collaborationSnapshotRepository.findByCollaborationThreadAndSnapshot(collaborationThread, snapshot);
			SnapshotResponseDTO snapshotResponseDTO = ObjectAdaptorUtils.transformToSnapshotResponse(snapshot);
			try {
				// If the check throws AnnotationException, the error is logged and the DTO keeps
				// whatever removable value the transformer left, so one failing snapshot does not
				// fail the whole listing.
				snapshotResponseDTO.setRemovable(annotationService.checkExistAnnotationsByCollabShot(collaborationSnapshot));
			} catch (AnnotationException e) {
				
				LOGGER.error("Unable to check annotation exist [{}]", e);
			}
			byte[] bytes = snapshot
					.getSnapshotThumbnailImage();
			// Thumbnail bytes become standard Base64 text; for example, bytes 1, 2, 3 encode to
			// AQID, and that ASCII output reads unchanged as UTF-8.
			String imageBase64String = StringUtils.newStringUtf8(Base64.encodeBase64(bytes));
			snapshotResponseDTO.setImage(imageBase64String);
			snapshotResponseDTO.setAttributeProps(snapshot.getImageProperties());
			return snapshotResponseDTO;
			}).collect(Collectors.toList());
			return snapshotResponseDTOs;
	}

	/**
	 * Associate Collaboration Thread with snapshot
	 * One thread can have multiple snapshots associated
	 */
	@Override
	@Transactional(rollbackFor = CollaborationSnapshotException.class)
	public boolean associateThread(AssociateThreadRequestDTO associateThreadRequestDTO) throws CollaborationSnapshotException {
		// Mirrors associateSnapshot with the roles swapped: the request id names the owning
		// thread, and both arrays hold snapshot ids.
		boolean result = false;
		CollaborationThread collaborationThread = collaborationThreadRepository.getOne(associateThreadRequestDTO.getId());
		Long[] addSnapshots = associateThreadRequestDTO.getSnapshots();
		Long[] removeSnapshots = associateThreadRequestDTO.getRemovedSnapshots();
		
		if (ArrayUtils.isNotEmpty(removeSnapshots)) {
			for (int i = 0; i < removeSnapshots.length; i++) {
				// The argument order matches the repository method: the thread id from the request
				// first, then the snapshot id from the array.
				CollaborationSnapshot collaborationSnapshot = collaborationSnapshotRepository.findByCollaborationThreadIdAndSnapshotId(associateThreadRequestDTO.getId(), removeSnapshots[i]);
				collaborationSnapshotRepository.delete(collaborationSnapshot);
				 
					
				}
			}
					
		
		if(ArrayUtils.isNotEmpty(addSnapshots)) {
		for(int i=0; i <addSnapshots.length; i++) {
			
			
			Snapshot snapshot =	snapshotRepository.getOne(addSnapshots[i]);
			// Unlike associateSnapshot, the user comes from the inherited getLoggedInUserId rather
			// than from the request, and the same lookup is repeated for every snapshot because
			// its arguments do not change inside the loop.
			CollaborationUser collaborationUser =	collaborationUserRepository.findByCollaborationThreadIdAndUserId(associateThreadRequestDTO.getId(), 
																										getLoggedInUserId());
			CollaborationSnapshot collaborationSnapshot = new CollaborationSnapshot();
			
			collaborationSnapshot.setSnapshot(snapshot);
			collaborationSnapshot.setCollaborationUser(collaborationUser);
			collaborationSnapshot.setAttachedAt(new Date());
			collaborationSnapshot.setCollaborationThread(collaborationThread);
			collaborationThread.addCollabShot(collaborationSnapshot);
	
		}
		}
		
		// Saved once, after all new links have been added to its collection.
		collaborationThreadRepository.save(collaborationThread);
		
		result=true;
		LOGGER.info("Thread [{}] successfully associated with snapshots [{}]", collaborationThread.getName().getLocalizedString("en"), addSnapshots);		
		return result;
	}

}
