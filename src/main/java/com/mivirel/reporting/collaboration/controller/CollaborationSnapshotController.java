/*
 * Ext Direct endpoints that link snapshots to collaboration threads and list those links. Listing
 * methods read through repositories, convert entities to response DTOs with ObjectAdaptorUtils,
 * and set an "associated" flag plus a "removable" flag taken from IAnnotationService's
 * annotation-existence checks. A failed check is logged and leaves that DTO's flag at its default,
 * and the item is still returned. The association and store-read methods stamp the request DTO
 * with the logged-in user's id and login and delegate to ICollaborationSnapshotService. They turn
 * CollaborationSnapshotException into a "fail" string or an unsuccessful ExtDirectStoreResult.
 */
package com.mivirel.reporting.collaboration.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.collaboration.controller.request.AssociateSnapshotRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.AssociateThreadRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.GetSnapshotRequestDTO;
import com.mivirel.reporting.collaboration.controller.response.CollaborationThreadResponseDTO;
import com.mivirel.reporting.collaboration.controller.response.SnapshotResponseDTO;
import com.mivirel.reporting.collaboration.entity.CollaborationSnapshot;
import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.collaboration.entity.Snapshot;
import com.mivirel.reporting.collaboration.exception.AnnotationException;
import com.mivirel.reporting.collaboration.exception.CollaborationException;
import com.mivirel.reporting.collaboration.exception.CollaborationSnapshotException;
import com.mivirel.reporting.collaboration.exception.CollaborationThreadException;
import com.mivirel.reporting.collaboration.exception.SnapshotException;
import com.mivirel.reporting.collaboration.repository.CollaborationSnapshotRepository;
import com.mivirel.reporting.collaboration.repository.CollaborationThreadRepository;
import com.mivirel.reporting.collaboration.repository.SnapshotRepository;
import com.mivirel.reporting.collaboration.service.IAnnotationService;
import com.mivirel.reporting.collaboration.service.ICollaborationSnapshotService;
import com.mivirel.reporting.collaboration.tx.OrbitReadTransaction;
import com.mivirel.reporting.collaboration.util.CollaborationBeanUtils;
import com.mivirel.reporting.collaboration.util.ObjectAdaptorUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * @Description: Collaboration Controller for Snapshots
 */
@Controller("CollaborationSnapshotController")
public class CollaborationSnapshotController extends AbstractCollaborationBaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(CollaborationSnapshotController.class);
    @Autowired
    private CollaborationSnapshotRepository collaborationSnapshotRepository;
    @Autowired
    private SnapshotRepository snapshotRepository;
    @Autowired
    private CollaborationThreadRepository collaborationThreadRepository;
    @Autowired
    private IAnnotationService annotationService;
    @Autowired
    private ICollaborationSnapshotService collaborationSnapshotService;

    /**
     * Lists a thread's snapshots, sorted by buildLastModifiedSort, each with a removable flag.
     * Each snapshot costs one link lookup and one annotation check, so the work grows with the
     * number of snapshots.
     */
    @OrbitReadTransaction
    @ExtDirectMethod
    public List<SnapshotResponseDTO> findAllCollabSnapshotsByThreadId(Long collabThreadId) throws
            CollaborationThreadException {
        // Loaded once, outside the stream, and reused for every link lookup below.
        CollaborationThread collaborationThread = collaborationThreadRepository.getOne(collabThreadId);
        LOGGER.info("Fetching snapshots of owner [{}] and thread [{}]", getLoggedInUserLogin(), collabThreadId);
        List<Snapshot> snapshots = collaborationSnapshotRepository
                .findSnapshotsByCollaborationThreadId(collabThreadId, CollaborationBeanUtils.buildLastModifiedSort(-1,
                        -1));
        List<SnapshotResponseDTO> snapshotResponseDTOs = snapshots.stream().map(snapshot -> {
            // Finds the CollaborationSnapshot row that joins this thread to this snapshot. The
            // annotation check below is keyed by that row, not by the snapshot alone.
            CollaborationSnapshot collaborationSnapshot = collaborationSnapshotRepository
                    .findByCollaborationThreadAndSnapshot(collaborationThread, snapshot);
            SnapshotResponseDTO snapshotResponseDTO = ObjectAdaptorUtils.transformToSnapshotResponse(snapshot);
            try {
                // Removable takes exactly the boolean returned by the existence check for this
                // link.
                snapshotResponseDTO.setRemovable(annotationService.checkExistAnnotationsByCollabShot
                        (collaborationSnapshot));
            } catch (AnnotationException e) {
                // The DTO is still added to the result, with removable left at its default.
                LOGGER.error("Unable to check annotations exist for collabshot [{}]", e);
            }
            return snapshotResponseDTO;
        }).collect(Collectors.toList());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Returning all the snapshots by thread id [{}] and result size is [{}]", collabThreadId,
                    snapshotResponseDTOs.size());
        }
        LOGGER.info("Returned collaboration snapshots of thread id [{}]", collabThreadId);
        return snapshotResponseDTOs;
    }

    /**
     * Store-read variant that leaves the lookup to the service instead of the repositories, and
     * reports failure through the store result instead of an exception.
     */
    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public ExtDirectStoreResult<SnapshotResponseDTO> findAllSnapshotsByThreadId(Long collabThreadId) {
        GetSnapshotRequestDTO snapshotRequestDTO = new GetSnapshotRequestDTO();
        snapshotRequestDTO.setThreadId(collabThreadId);
        snapshotRequestDTO.setUserId(getLoggedInUserId());
        snapshotRequestDTO.setLogin(getLoggedInUserLogin());
        // Stays null only when the service throws, and in that case the catch block returns before
        // this variable is read.
        List<SnapshotResponseDTO> snapshotResponseDTOs = null;
        try {
            snapshotResponseDTOs = collaborationSnapshotService.findAllSnapshotsByThreadId(snapshotRequestDTO);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Returning all the snapshots by thread id [{}] and result size is [{}]", collabThreadId,
                        snapshotResponseDTOs.size());
            }
        } catch (CollaborationSnapshotException e) {
            LOGGER.error("Unable to get the snapshots by thread failed due to [{}]", e);
            // An empty result with success=false lets the Ext store handle the error instead of
            // receiving an exception.
            ExtDirectStoreResult<SnapshotResponseDTO> failed = new ExtDirectStoreResult<>();
            failed.setSuccess(Boolean.FALSE);
            return failed;
        }
        LOGGER.info("Returned collaboration snapshots of thread id [{}]", collabThreadId);
        return new ExtDirectStoreResult<>(snapshotResponseDTOs);
    }

    /**
     * Result starts as "fail" and becomes "success" only when the service returns true. A false
     * return and a CollaborationSnapshotException both give "fail".
     */
    @ExtDirectMethod
    public String associateSnapshot(AssociateSnapshotRequestDTO
                                            associateSnapshotRequestDTO) {
        String result = "fail";
        associateSnapshotRequestDTO.setUserId(getLoggedInUserId());
        associateSnapshotRequestDTO.setLogin(getLoggedInUserLogin());
        try {
            boolean b = collaborationSnapshotService.associateSnapshot(associateSnapshotRequestDTO);
            result = (b) ? "success" : result;
        } catch (CollaborationSnapshotException e) {
            LOGGER.error("Association of threads failed due to [{}]", e);
        }
        return result;
    }

    /**
     * Same pattern as associateSnapshot, but only CollaborationSnapshotException is caught here.
     * The other declared exceptions propagate to the Ext Direct caller.
     */
    @ExtDirectMethod
    public String associateThread(AssociateThreadRequestDTO associateThreadRequestDTO)
            throws CollaborationException, CollaborationThreadException, SnapshotException {
        String result = "fail";
        associateThreadRequestDTO.setUserId(getLoggedInUserId());
        associateThreadRequestDTO.setLogin(getLoggedInUserLogin());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Associating thread with snapshots by user email [{}]", getLoggedInUserLogin());
            LOGGER.debug("Associating thread [{}] with snapshots [{}]", associateThreadRequestDTO.getId(),
                    associateThreadRequestDTO.getSnapshots());
        }
        try {
            boolean b = collaborationSnapshotService.associateThread(associateThreadRequestDTO);
            result = (b) ? "success" : result;
        } catch (CollaborationSnapshotException e) {
            LOGGER.error("Association of snapshots failed due to [{}]", e);
        }
        return result;
    }

    /**
     * fetch the collaboration threads associated with the given snapshot.
     */
    @OrbitReadTransaction
    @ExtDirectMethod
    public List<CollaborationThreadResponseDTO> findAllThreadsBySnapshot(Long snapshotId)
            throws SnapshotException {
        // Lists the threads already linked to a snapshot. Each one is marked as associated and
        // checked for annotations through its link row.
        LOGGER.info("Fetching collaboration threads of user [{}]", getLoggedInUserLogin());
        // Only a snapshot that is active and has status true is found. An inactive snapshot
        // therefore gets the same "Snapshot does not exist" error as a missing one.
        Snapshot snapshot = snapshotRepository.findByActiveTrueAndStatusTrueAndId(snapshotId);
        if (snapshot == null) throw new SnapshotException("Snapshot does not exist");
        List<CollaborationThread> collaborationThreads = collaborationSnapshotRepository
                .findCollaborationThreadsBySnapshotId(snapshotId, CollaborationBeanUtils.buildLastModifiedSort(-1, -1));
        List<CollaborationThreadResponseDTO> collaborationThreadDTOs = collaborationThreads.stream().map(thread -> {
                    // The link row for this thread/snapshot pair feeds the removable check below.
                    CollaborationSnapshot collaborationSnapshot = collaborationSnapshotRepository.findByCollaborationThreadAndSnapshot(thread, snapshot);
                    CollaborationThreadResponseDTO collaborationThreadResponseDTO = ObjectAdaptorUtils.transformToCollaborationThreadResponse(thread);
                    // Every thread here came from the snapshot's links, so associated is always
                    // true.
                    collaborationThreadResponseDTO.setAssociated(true);
                    try {
                        collaborationThreadResponseDTO.setRemovable(annotationService.checkExistAnnotationsByCollabShot(collaborationSnapshot));
                    } catch (AnnotationException e) {
                        LOGGER.error("Unable to check annotation exist check [{}]", e);
                    }
                    return collaborationThreadResponseDTO;
                }
        ).collect(Collectors.toList());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Collaboration threads size [{}] for user [{}]", collaborationThreadDTOs.size(),
                    getLoggedInUserLogin());
        }
        LOGGER.info("Collab threads returned for user [{}]", getLoggedInUserLogin());
        return collaborationThreadDTOs;
    }

    /**
     * fetch the collaboration threads for the current user. If the thread is already associated with snapshot then it will be filtered out.
     */
    @OrbitReadTransaction
    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public ExtDirectStoreResult<CollaborationThreadResponseDTO> findUnassignedThreadsBySnapshot(
            @RequestParam(value = "snapshotId", required = true) Long snapshotId,
            BindingResult result) {
        // Lists threads that can still be linked to the snapshot, marked as not associated.
        LOGGER.info("Fetching unassigned collaboration threads by not snapshot [{}] of user [{}]",
                snapshotId, getLoggedInUserLogin());
        // The query takes both the snapshot id and the caller's id.
        List<CollaborationThread> collaborationThreads = collaborationSnapshotRepository
                .findUnassignedThreadsBySnapshot(snapshotId, getLoggedInUserId());
        List<CollaborationThreadResponseDTO> collaborationThreadDTOs = collaborationThreads.stream()
                .map(thread -> {
                    CollaborationThreadResponseDTO collaborationThreadResponseDTO =
                            ObjectAdaptorUtils.transformToCollaborationThreadResponse(thread);
                    // None of these threads is linked to the snapshot, so associated is always
                    // false.
                    collaborationThreadResponseDTO.setAssociated(false);
                    try {
                        // With no link row to key on, existence is checked per thread id through
                        // checkExistAnnotations, with true as its second argument.
                        collaborationThreadResponseDTO.setRemovable(
                                annotationService.checkExistAnnotations(thread.getId(), true));
                    } catch (AnnotationException e) {
                        LOGGER.error("Unable to check annotations exist check [{}]", e);
                    }
                    return collaborationThreadResponseDTO;
                }
        ).collect(Collectors.toList());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Returning unassigned collaboration threads size [{}] for user [{}]",
                    collaborationThreadDTOs.size(), getLoggedInUserLogin());
        }
        LOGGER.info("Returning unassigned collaboration threads returned for user [{}] by snapshot [{}]",
                getLoggedInUserLogin(), snapshotId);
        // There is no failure branch here. Only AnnotationException from the per-thread check is
        // caught, and any other exception propagates instead of producing success=false.
        return new ExtDirectStoreResult<>(collaborationThreadDTOs);
    }
}
