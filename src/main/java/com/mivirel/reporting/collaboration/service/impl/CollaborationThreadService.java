/*
 * Manages the lifecycle of collaboration threads: creating, renaming, opening, closing, archiving
 * and soft-removing them, listing a user's active threads, and adding or removing collaborators.
 * Each change method loads or builds a CollaborationThread, changes its flags or fields, and saves
 * it through the repository. It then records the change twice: once through the inherited
 * newAuditLog call with a CollaborationAuditLogType, and once as an AuditEvent built from a
 * translator's EventContext and registered with auditEventRegister. Removability in the listing
 * and in removeThread uses the same rule: an archived thread is removable, and otherwise
 * annotationService.checkExistAnnotations must return true.
 */
package com.mivirel.reporting.collaboration.service.impl;

import com.mivirel.reporting.collaboration.controller.request.CreateCollaborationThreadRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.GetCollabThreadRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.UpdateCollaborationThreadRequestDTO;
import com.mivirel.reporting.collaboration.controller.response.CollaborationThreadResponseDTO;
import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.collaboration.entity.CollaborationUser;
import com.mivirel.reporting.collaboration.enums.CollaborationAuditLogType;
import com.mivirel.reporting.collaboration.exception.AnnotationException;
import com.mivirel.reporting.collaboration.exception.CollaborationException;
import com.mivirel.reporting.collaboration.exception.CollaborationThreadException;
import com.mivirel.reporting.collaboration.repository.CollaborationThreadRepository;
import com.mivirel.reporting.collaboration.repository.CollaborationUserRepository;
import com.mivirel.reporting.collaboration.service.IAnnotationService;
import com.mivirel.reporting.collaboration.service.ICollaborationCommonService;
import com.mivirel.reporting.collaboration.service.ICollaborationThreadService;
import com.mivirel.reporting.collaboration.util.CollaborationBeanUtils;
import com.mivirel.reporting.collaboration.util.CollaborationCommonUtils;
import com.mivirel.reporting.collaboration.util.ObjectAdaptorUtils;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.CollaborationThreadAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.CollaborationThreadStatusAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.CollaborationUserAuditTranslator;
import com.mivirel.reporting.security.SecurityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service implementation of {@link ICollaborationThreadService}
 * 
 *
 */
@Service
public class CollaborationThreadService extends AbstractCollaborationService implements ICollaborationThreadService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CollaborationThreadService.class);

    /** Collaboration thread repository */
    @Autowired
    private CollaborationThreadRepository collaborationThreadRepository;

    /** Collaboration common service */
    @Autowired
    private ICollaborationCommonService collaborationCommonService;

    /** Collaboration user repository */
    @Autowired
    private CollaborationUserRepository collaborationUserRepository;
	
    /** Annotation service */
    @Autowired
    private IAnnotationService annotationService;	

    /**
     * Receives the AuditEventBuilder that each change method creates after its save and its
     * newAuditLog call.
     */
    @Autowired
    protected EventRegister<AuditEvent> auditEventRegister;

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.mivirel.reporting.collaboration.service.ICollaborationThreadService#
     * changeStatus(java.lang.Long, int, java.lang.Long)
     */
    @Override
    @Transactional(rollbackFor = CollaborationThreadException.class)
    public boolean changeStatus(final Long threadId, final int statusCode, final Long userId)
            throws CollaborationThreadException {
        // The result is only set to true after the save and both audit steps; every rejected case
        // throws instead of returning false.
        boolean result = false;
        CollaborationThread collaborationThread = collaborationThreadRepository.getOne(threadId);
        // Archived threads are frozen. Because the transaction rolls back for
        // CollaborationThreadException, which is a checked exception Spring would otherwise commit
        // on, each rejection below leaves the thread untouched.
        if (collaborationThread.isArchive()) {
            LOGGER.info("Collaboration thread is already archived, Hence cannot change the status");
            throw new CollaborationThreadException(
                    "Collaboration thread is already archived, Hence cannot change the status");
        }
        // An inactive thread has been soft-removed by removeThread, which clears both active and
        // status.
        if (!collaborationThread.isActive()) {
            LOGGER.info("Collaboration thread is already removed, Hence cannot change the status");
            throw new CollaborationThreadException(
                    "Collaboration thread is already removed, Hence cannot change the status");
        }
        // The status flag is true for open and false for closed, while statusCode uses 0 = close,
        // 1 = open and -1 = archive. For example, a closed thread (status false) with statusCode 0
        // is rejected here.
        if (!collaborationThread.isStatus() && statusCode == 0) {
            LOGGER.info("Collaboration thread is already closed, Hence cannot change the status");
            throw new CollaborationThreadException(
                    "Collaboration thread is already closed, Hence cannot change the status");
        }
        if (collaborationThread.isStatus() && statusCode == 1) {
            LOGGER.info("Collaboration thread is already open, Hence cannot change the status");
            throw new CollaborationThreadException(
                    "Collaboration thread is already open, Hence cannot change the status");
        }
        // A thread must be closed before it can be archived. For example, an open thread with
        // statusCode -1 is rejected, whereas the same thread after a statusCode 0 call passes and
        // gets archive set.
        if (collaborationThread.isStatus() && statusCode == -1) {
            LOGGER.info("Collaboration thread is in opened status, Hence cannot archive the thread");
            throw new CollaborationThreadException(
                    "Collaboration thread is in opened status, Hence cannot archive the thread");
        }

        // The array fills the three placeholders of the message below, in the order status code,
        // thread id, login.
        Object[] params = {statusCode, threadId, getLoggedInUserLogin()};
        LOGGER.info(
                "Change status of collaboration thread is processing with status to change [{}] and for thread id [{}] by user email [{}]",
                params);

        // Archiving sets only the archive flag and leaves status false, so an archived thread
        // stays closed; any other code sets status to whether the code equals 1.
        if (statusCode == -1) {
            collaborationThread.setArchive(true);
        } else {
            collaborationThread.setStatus(statusCode == 1);
        }
        collaborationThreadRepository.save(collaborationThread);
        CollaborationAuditLogType auditLogType = null;
        AuditChangeType auditChangeType = null;
        // Maps each of the three handled codes to the matching log type and audit change type,
        // used by both audit records below.
        if (statusCode == -1) {
            auditLogType = CollaborationAuditLogType.THREAD_ARCHIVE;
            auditChangeType = AuditChangeType.THREAD_ARCHIVE;
        } else if (statusCode == 1) {
            auditLogType = CollaborationAuditLogType.THREAD_OPEN;
            auditChangeType = AuditChangeType.THREAD_OPEN;
        } else if (statusCode == 0) {
            auditLogType = CollaborationAuditLogType.THREAD_CLOSE;
            auditChangeType = AuditChangeType.THREAD_CLOSE;
        }
        newAuditLog(auditLogType, collaborationThread.getId(), getLoggedInUserLogin());

        // The status translator receives the already-modified thread, so the event reflects the
        // new status or archive flag.
        EventContext context = new CollaborationThreadStatusAuditTranslator(AuditActionType.COLL_THREAD_STATUS,
                "Thread status changed", auditChangeType, collaborationThread).getContext();
        AuditEventBuilder builder = new AuditEventBuilder(context);
        auditEventRegister.register(builder);

        result = true;
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.mivirel.reporting.collaboration.service.ICollaborationThreadService#
     * findAllByLoggedInUser(com.mivirel.reporting.collaboration.controller.
     * request.GetCollabThreadRequestDTO)
     */
    @Override
    @Transactional
    public List<CollaborationThreadResponseDTO> findAllByLoggedInUser(
            GetCollabThreadRequestDTO collabThreadRequestDTO) {

        // Threads are selected by the user id carried in the request, not by the logged-in user,
        // and are ordered by the last-modified sort built from the utility.
        List<CollaborationThread> collaborationThreads = collaborationThreadRepository
                .findByOwnerId(collabThreadRequestDTO.getUserId(),
                        CollaborationBeanUtils.buildLastModifiedSort(-1, -1));

        // Removed (inactive) threads are dropped, but archived threads are still active and so are
        // still listed.
        List<CollaborationThreadResponseDTO> collaborationThreadDTOs = collaborationThreads.stream()
                .filter(thread -> thread.isActive()).map(thread -> {

            CollaborationThreadResponseDTO collaborationThreadResponseDTO = ObjectAdaptorUtils
                    .transformToCollaborationThreadResponse(thread);
            // Every returned thread is marked as associated because the query selects threads
            // owned by the requested user.
            collaborationThreadResponseDTO.setAssociated(true);

            // Uses the same rule as removeThread, so the flag shown to the client matches what a
            // removal attempt would allow.
            try {
				// Archived threads are always removable.
                collaborationThreadResponseDTO
                        .setRemovable(thread.isArchive() || annotationService
                                                      .checkExistAnnotations(thread.getId(), true));
            } catch (AnnotationException e) {
                // On a failed annotation check, removable is left unset and the thread is still
                // returned rather than failing the whole listing.
                LOGGER.error("Unable to check annotations exist check due to [{}]", e);
            }
            return collaborationThreadResponseDTO;
        }).collect(Collectors.toList());

        // The guard avoids calling getLoggedInUserLogin when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Collaboration threads size [{}] for user [{}]", collaborationThreadDTOs.size(),
                    getLoggedInUserLogin());
        }
        return collaborationThreadDTOs;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mivirel.reporting.collaboration.service.ICollaborationThreadService#
     * saveThread(com.mivirel.reporting.collaboration.controller.request.CreateCollaborationThreadRequestDTO)
     */
    @Override
    @Transactional(rollbackFor = CollaborationThreadException.class)
    public CollaborationThreadResponseDTO saveThread(CreateCollaborationThreadRequestDTO collaborationThreadRequestDTO)
            throws CollaborationThreadException {
        CollaborationThreadResponseDTO collaborationThreadResponseDTO = null;

        // A new thread starts active and open, with its name and description stored as English
        // localized strings and the logged-in user as owner.
        CollaborationThread collaborationThread = new CollaborationThread();
        collaborationThread.setName(new LocalizedString("en", collaborationThreadRequestDTO.getName()));
        collaborationThread.setDescription(new LocalizedString("en", collaborationThreadRequestDTO.getDescription()));
        collaborationThread.setOwner(SecurityUtils.loggedInUser());
        collaborationThread.setActive(Boolean.TRUE);
        collaborationThread.setStatus(Boolean.TRUE);

        // The creator is also added as the thread's first collaborator, built from the same
        // logged-in user as the owner.
        collaborationThread.addCollabUser(CollaborationCommonUtils.buildCollabUser(SecurityUtils.loggedInUser(), true));
        // The thread must be saved before its id is read for the audit log and the response, since
        // the id is only assigned on persist.
        collaborationThreadRepository.save(collaborationThread);

        newAuditLog(CollaborationAuditLogType.THREAD_CREATE, collaborationThread.getId(), getLoggedInUserLogin());

        // A create event has no previous state, which is why null is passed as the last translator
        // argument.
        EventContext context = new CollaborationThreadAuditTranslator(AuditActionType.COLL_THREAD,
                "Collaboration thread created", AuditChangeType.CREATE, collaborationThread, null).getContext();
        AuditEventBuilder builder = new AuditEventBuilder(context);
        auditEventRegister.register(builder);

        // The response is built from the saved entity, so it carries the generated id logged on
        // the next line.
        collaborationThreadResponseDTO = ObjectAdaptorUtils.transformToCollaborationThreadResponse(collaborationThread);
        LOGGER.info("Collaboration thread created by user [{}] and id is [{}]", getLoggedInUserLogin(),
                collaborationThreadResponseDTO.getId());
        return collaborationThreadResponseDTO;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mivirel.reporting.collaboration.service.ICollaborationThreadService#
     * updateThread(com.mivirel.reporting.collaboration.controller.request.
     * UpdateCollaborationThreadRequestDTO)
     */
    @Override
    @Transactional(rollbackFor = CollaborationThreadException.class)
    public CollaborationThreadResponseDTO updateThread(UpdateCollaborationThreadRequestDTO requestDTO)
            throws CollaborationThreadException {
        CollaborationThreadResponseDTO collaborationThreadResponseDTO = null;
        // Name and description are both overwritten from the request. There are no archive or
        // active checks here, so archived and removed threads can also be renamed.
        CollaborationThread collaborationThread = collaborationThreadRepository.getOne(requestDTO.getId());
        collaborationThread.setName(new LocalizedString("en", requestDTO.getName()));
        collaborationThread.setDescription(new LocalizedString("en", requestDTO.getDescription()));
        collaborationThreadRepository.save(collaborationThread);
        LOGGER.info("Thread update process completed [{}]", requestDTO.getId());

        newAuditLog(CollaborationAuditLogType.THREAD_UPDATE, requestDTO.getId(), getLoggedInUserLogin());

        // The same thread instance is passed as both translator arguments after it has already
        // been modified.
        EventContext context = new CollaborationThreadAuditTranslator(AuditActionType.COLL_THREAD,
                "Collaboration thread updated", AuditChangeType.UPDATE, collaborationThread, collaborationThread)
                        .getContext();
        AuditEventBuilder builder = new AuditEventBuilder(context);
        auditEventRegister.register(builder);

        collaborationThreadResponseDTO = ObjectAdaptorUtils.transformToCollaborationThreadResponse(collaborationThread);
        return collaborationThreadResponseDTO;
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see com.mivirel.reporting.collaboration.service.ICollaborationThreadService#
     * removeThread(com.mivirel.reporting.collaboration.controller.request.
     * UpdateCollaborationThreadRequestDTO)
     */
    @Override
    @Transactional(rollbackFor = CollaborationThreadException.class)
    public boolean removeThread(UpdateCollaborationThreadRequestDTO collaborationThreadRequestDTO)
            throws CollaborationThreadException {
        // The lazy reference is first read by isArchive inside the try block, so an unknown id
        // fails there.
        CollaborationThread collaborationThread = collaborationThreadRepository
                .getOne(collaborationThreadRequestDTO.getId());

        // The CollaborationThreadException thrown inside this block is not an AnnotationException,
        // so it passes straight out of the catch below. Only annotation failures are wrapped and
        // rethrown, which also triggers rollback.
        try {
			// Thread is removed only when archived or when the annotation
			// check allows it.
            if (!collaborationThread.isArchive() && !annotationService
                    .checkExistAnnotations(collaborationThreadRequestDTO.getId(), true)) {
                LOGGER.error("Collaboration thread cannot be removed due to association with snapshot annotations [{}]",
                        collaborationThreadRequestDTO.getId());
                throw new CollaborationThreadException(
                        "Collaboration thread cannot be removed due to association with snapshot annotations");
            }
        } catch (AnnotationException e) {
            LOGGER.error("Unable to check annotations exist check due to [{}]", e);
            throw new CollaborationThreadException("Unable to check annotations for collaboration thread", e);
        }
		
        // Removal is a soft delete: the row stays, but clearing active hides the thread from
        // findAllByLoggedInUser and makes changeStatus reject it. Clearing status also marks it
        // closed.
        collaborationThread.setActive(Boolean.FALSE);
        collaborationThread.setStatus(Boolean.FALSE);
        collaborationThreadRepository.save(collaborationThread);

        newAuditLog(CollaborationAuditLogType.THREAD_REMOVE, collaborationThreadRequestDTO.getId(),
                getLoggedInUserLogin());

        // The delete event receives the thread after its flags were cleared, passed as both
        // translator arguments.
        EventContext context = new CollaborationThreadAuditTranslator(AuditActionType.COLL_THREAD,
                "Collaboration thread removed", AuditChangeType.DELETE, collaborationThread, collaborationThread)
                        .getContext();
        AuditEventBuilder builder = new AuditEventBuilder(context);
        auditEventRegister.register(builder);

        LOGGER.info("Thread remove process completed [{}]", collaborationThreadRequestDTO.getId());
        // Like changeStatus, this either returns true or throws; it never returns false.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mivirel.reporting.collaboration.service.ICollaborationThreadService#
     * manageCollaborators(com.mivirel.reporting.collaboration.controller.request.
     * UpdateCollaborationThreadRequestDTO)
     */
    @Override
    @Transactional(rollbackFor = CollaborationThreadException.class)
    public boolean manageCollaborators(UpdateCollaborationThreadRequestDTO collaborationThreadRequestDTO)
            throws CollaborationThreadException {
        // Both collaborator arrays in the request must be non-null, because their lengths are read
        // directly here and below, even when nothing is to be added or removed.
        boolean result = false;
        LOGGER.info("Collaborators management for thread [{}] processing", collaborationThreadRequestDTO.getId());
        // The outer guard skips building the debug messages when debug logging is off.
        if(LOGGER.isDebugEnabled()){
            if(collaborationThreadRequestDTO.getAddCollabUsers().length > 0){
                LOGGER.debug("Adding new collaborators [{}] for thread [{}]", collaborationThreadRequestDTO.getAddCollabUsers(),
                        collaborationThreadRequestDTO.getId());
            }
            if(collaborationThreadRequestDTO.getRemoveCollabUsers().length > 0){
                LOGGER.debug("Removing collaborators [{}] for thread [{}]", collaborationThreadRequestDTO.getRemoveCollabUsers(),
                        collaborationThreadRequestDTO.getId());
            }
        }
        CollaborationThread collaborationThread = collaborationThreadRepository
                .getOne(collaborationThreadRequestDTO.getId());
        // Adding is delegated to the common service. Its CollaborationException is wrapped so the
        // rollbackFor rule on CollaborationThreadException applies and any partial addition is
        // undone.
        if (collaborationThreadRequestDTO.getAddCollabUsers().length > 0) {
            try {
                collaborationCommonService.addCollabUsers(collaborationThread,
                        collaborationThreadRequestDTO.getAddCollabUsers());
            } catch (CollaborationException e) {
                LOGGER.error("CollaborationException while manage of collaborators [{}]", e);
                throw new CollaborationThreadException("Unable to add user as collaborator", e);
            }
        }
        // Removal runs after addition, so an id added and removed in the same request goes through
        // both steps in that order.
        Long[] removedCollaborators = collaborationThreadRequestDTO.getRemoveCollabUsers();
        if (removedCollaborators.length > 0) {
            List<CollaborationUser> removedUsers = new ArrayList<>();
            for (int i = 0; i < removedCollaborators.length; i++) {
                // The lookup is scoped to this thread's id, so a collaborator id belonging to
                // another thread returns null and is treated as missing.
                CollaborationUser collaborationUser = collaborationUserRepository
                        .findByCollaborationThreadIdAndId(collaborationThreadRequestDTO.getId(), removedCollaborators[i]);
                // One missing id aborts the whole request. For example, removing ids 7 and 9 where
                // only 7 belongs to the thread marks 7 inactive, logs its audit entry, and then
                // throws on 9; the transaction rollback undoes the database changes, including any
                // additions made above.
                if (collaborationUser == null) {
                    LOGGER.error("Collaborator does not exist with id [{}]", removedCollaborators[i]);
                    throw new CollaborationThreadException("Collaborator does not exist");
                }
                // Collaborators are deactivated rather than deleted, and each removal gets its own
                // audit log entry and audit event against the thread.
                collaborationUser.setStatus(false);
                removedUsers.add(collaborationUser);
                newAuditLog(CollaborationAuditLogType.THREAD_COLLABORATOR_REMOVE, collaborationThread.getId(),
                        getLoggedInUserLogin());

                EventContext context = new CollaborationUserAuditTranslator(AuditActionType.COLL_USER,
                        "Collaboration user removed", AuditChangeType.DELETE,
                        collaborationThread).getContext();
                AuditEventBuilder builder = new AuditEventBuilder(context);
                auditEventRegister.register(builder);
            }
            // The deactivated users are written in one batch after every id has been checked, so
            // no user is saved while a later id could still fail.
            collaborationUserRepository.saveAll(removedUsers);
        }
        // The thread is saved after both steps, which persists any changes the common service made
        // to it while adding users.
        collaborationThreadRepository.save(collaborationThread);
        result = true;
        LOGGER.info("Collaborators manage process for thread [{}]", collaborationThreadRequestDTO.getId());
        return result;
    }
}
