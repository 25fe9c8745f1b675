/*
 * Declares the contract for linking snapshots and threads: two association methods that take
 * request DTOs and return a boolean outcome, plus a lookup of snapshots by thread. All three
 * methods report failure through the checked CollaborationSnapshotException, so a false return and
 * a thrown exception are separate outcomes that callers must handle.
 */
package com.mivirel.reporting.collaboration.service;

import com.mivirel.reporting.collaboration.controller.request.AssociateSnapshotRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.AssociateThreadRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.GetSnapshotRequestDTO;
import com.mivirel.reporting.collaboration.controller.response.SnapshotResponseDTO;
import com.mivirel.reporting.collaboration.exception.CollaborationSnapshotException;

import java.util.List;

public interface ICollaborationSnapshotService
{
    /***
     * Associates a snapshot to a thread.
     *
     * @param associateSnapshotRequestDTO
     * @return
     * @throws CollaborationSnapshotException
     */
    boolean associateSnapshot(AssociateSnapshotRequestDTO associateSnapshotRequestDTO)
            throws CollaborationSnapshotException;

    /***
     * Associates a thread to a snapshot.
     *
     * @param associateSnapshotRequestDTO
     * @return
     * @throws CollaborationSnapshotException
     */
    boolean associateThread(AssociateThreadRequestDTO associateSnapshotRequestDTO)
            throws CollaborationSnapshotException;

    /**
     * Takes the whole request DTO rather than a bare thread id, and returns a List of snapshot
     * response DTOs.
     */
    List<SnapshotResponseDTO> findAllSnapshotsByThreadId(GetSnapshotRequestDTO getSnapshotRequestDTO) throws CollaborationSnapshotException;

}
