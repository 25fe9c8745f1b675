/*
 * Serves Ext Direct store reads that list a collaboration's users as CollaborationUserResponseDTO
 * records. The thread-based lookup loads the thread to learn its owner and flags every other
 * collaborator as removable. The snapshot-based lookup resolves a collaboration snapshot to its
 * thread id and snapshot id, then lists the users for that pair. Both copy the same user fields
 * onto the DTOs and wrap the list in an ExtDirectStoreResult.
 */
package com.mivirel.reporting.collaboration.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.collaboration.controller.response.CollaborationUserResponseDTO;
import com.mivirel.reporting.collaboration.entity.CollaborationSnapshot;
import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.collaboration.entity.CollaborationUser;
import com.mivirel.reporting.collaboration.exception.CollaborationSnapshotException;
import com.mivirel.reporting.collaboration.exception.CollaborationThreadException;
import com.mivirel.reporting.collaboration.repository.CollaborationSnapshotRepository;
import com.mivirel.reporting.collaboration.repository.CollaborationThreadRepository;
import com.mivirel.reporting.collaboration.repository.CollaborationUserRepository;
import com.mivirel.reporting.collaboration.tx.OrbitReadTransaction;
import com.mivirel.reporting.domain.security.User;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Collaboration user controller class
 */
@Controller("CollaborationUserController")
public class CollaborationUserController extends AbstractCollaborationBaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CollaborationUserController.class);

    @Autowired
    private CollaborationUserRepository collaborationUserRepository;

    @Autowired
    private CollaborationSnapshotRepository collaborationSnapshotRepository;

    @Autowired
    private CollaborationThreadRepository collaborationThreadRepository;

    /**
     * Find all collaboration user by provided collabThreadId value
     *
     * @param collabThreadId
     * @return
     */
    @OrbitReadTransaction
    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public ExtDirectStoreResult<CollaborationUserResponseDTO> findAllCollabUsersByCollabThreadId(@RequestParam(value = "collabThreadId", required = true) Long collabThreadId) throws CollaborationThreadException {
        // When collabThreadId is null, the list stays null and the returned store result wraps
        // that null.
        LOGGER.debug("Finding collaboration users by thread id [{}]", collabThreadId);
        List<CollaborationUserResponseDTO> collaborationUserResponseDTOs = null;

        if (collabThreadId != null) {
            // The thread is loaded only to find its owner for the removable check below.
            CollaborationThread collaborationThread = collaborationThreadRepository.getOne(collabThreadId);
            User collabThreadOwner = collaborationThread.getOwner();
            // Users come from findByCollaborationThreadIdAndStatusTrue. Both active and status on
            // each DTO copy collabUser.isStatus().
            List<CollaborationUser> collaborationUsers = collaborationUserRepository.findByCollaborationThreadIdAndStatusTrue(collabThreadId);
            collaborationUserResponseDTOs = collaborationUsers.stream().map(collabUser -> {
                User user = collabUser.getUser();
                CollaborationUserResponseDTO collaborationUserResponseDTO = new CollaborationUserResponseDTO();
                collaborationUserResponseDTO.setActive(collabUser.isStatus());
                collaborationUserResponseDTO.setEmail(user.getEmail());
                collaborationUserResponseDTO.setFirstName(user.getFirstName());
                // The DTO id is the CollaborationUser row id, not the platform user id.
                collaborationUserResponseDTO.setId(collabUser.getId());
                collaborationUserResponseDTO.setLastName(user.getLastName());
                collaborationUserResponseDTO.setStatus(collabUser.isStatus());
                collaborationUserResponseDTO.setLogin(user.getLogin());
                // Only the thread owner is left without the removable flag. The check compares
                // platform user ids: with owner id 7, a user with id 7 stays unflagged and a user
                // with id 9 is flagged.
                if (!user.getId().equals(collabThreadOwner.getId())) {
                    collaborationUserResponseDTO.setRemovable(true);
                }
                return collaborationUserResponseDTO;
            }).collect(Collectors.toList());
        }
        LOGGER.info("Returned collab users by thread id [{}]", collabThreadId);
        return new ExtDirectStoreResult<>(collaborationUserResponseDTOs);
    }

    /**
     * Find all collaboration user by provided collabShotId value
     *
     * @param collabShotId
     * @param result
     * @return
     * @throws CollaborationSnapshotException
     */
    @OrbitReadTransaction
    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public ExtDirectStoreResult<CollaborationUserResponseDTO> findAllCollabUsersByCollabSnapshotId(@RequestParam(value = "collabShotId", required = true) Long collabShotId, BindingResult result) throws CollaborationSnapshotException {
        LOGGER.debug("Finding collaboration users by collabshot id [{}]", collabShotId);
        // A BindingResult with errors makes the method return null instead of a store result.
        ExtDirectStoreResult<CollaborationUserResponseDTO> extDirectStoreResult = null;
        if (result.hasErrors()) {
            // TODO for error handling
            return extDirectStoreResult;
        }
        List<CollaborationUserResponseDTO> collaborationUserResponseDTOs = null;
        // The collaboration snapshot supplies both keys for the user query: its thread's id and
        // its snapshot's id.
        CollaborationSnapshot collaborationSnapshot = collaborationSnapshotRepository.getOne(collabShotId);
        List<CollaborationUser> collaborationUsers = collaborationUserRepository.findByCollaborationThreadIdAndSnapshotId(collaborationSnapshot.getCollaborationThread().getId(), collaborationSnapshot.getSnapshot().getId());
        // The mapping matches the thread-based lookup, except that no removable flag is set here.
        collaborationUserResponseDTOs = collaborationUsers.stream().map(user -> {
            CollaborationUserResponseDTO collaborationUserResponseDTO = new CollaborationUserResponseDTO();
            collaborationUserResponseDTO.setActive(user.isStatus());
            collaborationUserResponseDTO.setEmail(user.getUser().getEmail());
            collaborationUserResponseDTO.setFirstName(user.getUser().getFirstName());
            collaborationUserResponseDTO.setId(user.getId());
            collaborationUserResponseDTO.setLastName(user.getUser().getLastName());
            collaborationUserResponseDTO.setStatus(user.isStatus());
            collaborationUserResponseDTO.setLogin(user.getUser().getLogin());
            return collaborationUserResponseDTO;
        }).collect(Collectors.toList());
        LOGGER.info("Returned collab users by collabshot id [{}]", collabShotId);
        return new ExtDirectStoreResult<>(collaborationUserResponseDTOs);
    }
}
