/*
 * Declares the snapshot contract: saving from a thread post DTO, update, remove, listing for the
 * logged-in user, fetching image content by id and changing status, with every method throwing
 * SnapshotException.
 */
package com.mivirel.reporting.collaboration.service;

import com.mivirel.reporting.collaboration.controller.request.CreateCollaborationThreadPostDTO;
import com.mivirel.reporting.collaboration.controller.request.GetSnapshotRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.UpdateSnapshotRequestDTO;
import com.mivirel.reporting.collaboration.controller.response.SnapshotResponseDTO;
import com.mivirel.reporting.collaboration.exception.SnapshotException;

import java.util.List;

public interface ISnapshotService
{
    /**
     * Saving takes a CreateCollaborationThreadPostDTO rather than a snapshot-specific request, and
     * returns a Long.
     */
    Long saveSnapshot(CreateCollaborationThreadPostDTO comment) throws SnapshotException;

    boolean update(UpdateSnapshotRequestDTO updateSnapshotRequestDTO) throws SnapshotException;

    boolean remove(UpdateSnapshotRequestDTO updateSnapshotRequestDTO) throws SnapshotException;

    List<SnapshotResponseDTO> findAllByLoggedInUser(GetSnapshotRequestDTO getSnapshotRequestDTO) throws SnapshotException;

    SnapshotResponseDTO getSnapshotImageContent(Long shotId) throws SnapshotException;

    /**
     * Takes an explicit user id alongside the int option, matching the shape of changeStatus in
     * the thread service.
     */
    boolean changeStatus(Long snapShotID,int opt,Long loggedInUserId) throws SnapshotException;
}
