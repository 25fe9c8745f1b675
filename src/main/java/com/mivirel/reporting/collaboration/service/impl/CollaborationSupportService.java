/*
 * Purges collaboration threads selected by creation date and creator, then deletes the snapshots
 * those threads used unless a snapshot is still linked to a thread that survives the purge. Only
 * the THREAD item type does any work; other types just log the start and end and return true. Each
 * purged thread gets an audit entry through the inherited newAuditLog before all of them are
 * removed in one deleteAll call. Snapshot deletion runs after that, checked against a list of ids
 * to keep.
 */
package com.mivirel.reporting.collaboration.service.impl;

import com.mivirel.reporting.collaboration.dto.CollaborationPurgeContext;
import com.mivirel.reporting.collaboration.entity.CollaborationSnapshot;
import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.collaboration.entity.Snapshot;
import com.mivirel.reporting.collaboration.enums.CollaborationAuditLogType;
import com.mivirel.reporting.collaboration.exception.CollaborationSupportException;
import com.mivirel.reporting.collaboration.repository.CollaborationThreadRepository;
import com.mivirel.reporting.collaboration.repository.SnapshotRepository;
import com.mivirel.reporting.collaboration.service.ICollaborationSupportService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CollaborationSupportService extends AbstractCollaborationService
		implements ICollaborationSupportService {

	private static final Logger LOGGER = LoggerFactory.getLogger(CollaborationSupportService.class);
	@Autowired
	private CollaborationThreadRepository collaborationThreadRepository;
	@Autowired
	private SnapshotRepository snapshotRepository;
	
	@Override
	@Transactional(rollbackFor = CollaborationSupportException.class)
	public boolean purgeCollaborationThreads(CollaborationPurgeContext collaborationPurgeContext)
			throws CollaborationSupportException {
		boolean result = false;
		Object[] params = { collaborationPurgeContext.getOwner(), new Date(), collaborationPurgeContext };
		LOGGER.info("Collaboration purge process started by [{}] at [{}] with criteria [{}]", params);

		// A switch on an enum throws NullPointerException if getCollaborationItemTypes returns
		// null.
		switch (collaborationPurgeContext.getCollaborationItemTypes()) {
		case THREAD:
			// Holds every snapshot reached from a purged thread, with repeats when purged threads
			// share a snapshot.
			List<Snapshot> removeSnapshots = new ArrayList<Snapshot>();
			// ids of snapshots that must be kept
			List<Long> snapIds = Collections.synchronizedList(new ArrayList<Long>());
			List<CollaborationThread> collaborationThreads = null;
			// If both filters are set, threads created before the date by one of the users are
			// selected; if only one is set, that filter is used alone; if neither is set, the list
			// stays null and nothing is deleted.
			if (collaborationPurgeContext.getDate() != null && collaborationPurgeContext.getUserIds() !=  null) {
				 collaborationThreads = collaborationThreadRepository
						.findByCreatedDateLessThanAndCreatedByIn(collaborationPurgeContext.getDate(), collaborationPurgeContext.getUserIds());
			} else if (collaborationPurgeContext.getDate() != null && collaborationPurgeContext.getUserIds() ==  null) {
				 collaborationThreads = collaborationThreadRepository
						.findByCreatedDateLessThan(collaborationPurgeContext.getDate());
			} else if (collaborationPurgeContext.getDate() == null && collaborationPurgeContext.getUserIds() !=  null) {
				 collaborationThreads = collaborationThreadRepository
						.findByCreatedByIn(collaborationPurgeContext.getUserIds());
			}
			if (collaborationThreads != null) {
				// Ids of every thread in this purge, used to tell which of a snapshot's links
				// point outside it.
				List<Long> threadIds = collaborationThreads.parallelStream().map(t -> t.getId()).collect(Collectors.toList());
				

				collaborationThreads.stream().forEach(collThread -> {
					Set<CollaborationSnapshot> collaborationSnapshots = collThread.getCollaborationSnapshots();
					List<Snapshot> snapshots = collaborationSnapshots.stream()
							.map(collshot -> collshot.getSnapshot()).collect(Collectors.toList());
					// keep snapshots that are still attached to threads outside this purge
					snapshots.stream().forEach(snap -> {
						Set<CollaborationSnapshot> snapshotItems = snap.getCollaborationSnapshots();
						snapshotItems.stream().forEach(item -> {
							CollaborationThread thread = item.getCollaborationThread();
							// Example: when purging threads 1 and 2, snapshot 10, linked to
							// threads 1 and 5, has its id kept, while snapshot 11, linked only to
							// 1 and 2, is not kept and is deleted below.
							if (!threadIds.contains(thread.getId())) {
								// The same id may be added once per outside link; the contains
								// check below needs only one.
								snapIds.add(snap.getId()) ;
								
							}
						});
					});
					removeSnapshots.addAll(snapshots);

					Object[] values = { collThread.getId(), new Date(), collaborationPurgeContext.getOwner() };
					LOGGER.info("Collaboration thread id [{}] is removed from database at [{}] by email [{}]", values);

					newAuditLog(CollaborationAuditLogType.THREAD_DELETE, collThread.getId(),
							collaborationPurgeContext.getOwner());
				});

				// Threads are deleted first; snapshots are read afterwards only from the lists
				// already built.
				collaborationThreadRepository.deleteAll(collaborationThreads);
			}
			// distinct uses Snapshot.equals to drop repeats coming from snapshots shared by
			// several purged threads.
			removeSnapshots.stream().distinct().forEach(snapshot -> {
				if (!snapIds.contains(snapshot.getId())) {
					snapshotRepository.delete(snapshot);
				}
				
			});
			break;
		// Other item types are not handled, and the method still reports success.
		default:

			break;

		}

		LOGGER.info("Collaboration purge process completed at [{}]", new Date());
		// Returns true for every completed run, including one that matched nothing; exceptions
		// propagate instead, and a CollaborationSupportException rolls the transaction back.
		result = true;
		return result;
	}

}
