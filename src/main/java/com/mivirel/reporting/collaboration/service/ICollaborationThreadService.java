/*
 * Declares the thread lifecycle contract: create, update, remove, manage collaborators, list for
 * the logged-in user and change status. Create and update return a CollaborationThreadResponseDTO,
 * the others a boolean or a list, and every method throws CollaborationThreadException.
 */
package com.mivirel.reporting.collaboration.service;

import com.mivirel.reporting.collaboration.controller.request.CreateCollaborationThreadRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.GetCollabThreadRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.UpdateCollaborationThreadRequestDTO;
import com.mivirel.reporting.collaboration.controller.response.CollaborationThreadResponseDTO;
import com.mivirel.reporting.collaboration.exception.CollaborationThreadException;

import java.util.List;

public interface ICollaborationThreadService {
	/**
	 * Uses the same UpdateCollaborationThreadRequestDTO type as updateThread and removeThread.
	 */
	boolean manageCollaborators(UpdateCollaborationThreadRequestDTO updateCollaborationThreadRequestDTO) throws CollaborationThreadException;

	CollaborationThreadResponseDTO saveThread(
			CreateCollaborationThreadRequestDTO createCollaborationThreadRequestDTO) throws CollaborationThreadException;

	CollaborationThreadResponseDTO updateThread(
			UpdateCollaborationThreadRequestDTO updateCollaborationThreadRequestDTO) throws CollaborationThreadException;

	boolean removeThread(UpdateCollaborationThreadRequestDTO updateCollaborationThreadRequestDTO) throws CollaborationThreadException;

	List<CollaborationThreadResponseDTO> findAllByLoggedInUser(GetCollabThreadRequestDTO getCollabThreadRequestDTO) throws CollaborationThreadException;

	/**
	 * Unlike the DTO-based methods, a status change takes the thread id, an int option and a user
	 * id as separate arguments.
	 */
	boolean changeStatus(Long collabThreadId,int opt,Long userId) throws CollaborationThreadException;

}
