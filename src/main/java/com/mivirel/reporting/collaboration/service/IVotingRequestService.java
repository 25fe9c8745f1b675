package com.mivirel.reporting.collaboration.service;

import com.mivirel.reporting.collaboration.controller.request.CreateVotingRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.DoVotingRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.GetCollabThreadPostVotingRequestDTO;
import com.mivirel.reporting.collaboration.controller.response.CollaborationThreadPostResponseDTO;
import com.mivirel.reporting.collaboration.dto.VotingRequestStatsDTO;
import com.mivirel.reporting.collaboration.exception.VotingRequestException;

import java.util.List;

/**
 * Service for VotingRequest
 * Control saving a new voting request , update and get voting request
 */
public interface IVotingRequestService {

    /***
     * Create new voting request for thread post
     * @param votingRequestDTO
     * @return CreateVotingRequestDTO
     * @throws VotingRequestException
     */
    CreateVotingRequestDTO createVotingRequest(CreateVotingRequestDTO votingRequestDTO) throws VotingRequestException;

    /***
     * Get All voting request of a specific thread post
     * @param requestDTO
     * @return List<CollaborationThreadPostResponseDTO>
     * @throws VotingRequestException
     */
    List<CollaborationThreadPostResponseDTO> findByCollabThreadId(GetCollabThreadPostVotingRequestDTO requestDTO) throws VotingRequestException;

    /***
     *  Do voting by the specific logged in user on a specific voting request
     * @param doVotingRequestDTO
     * @return boolean
     * @throws VotingRequestException
     */
    boolean castVoting(DoVotingRequestDTO doVotingRequestDTO) throws VotingRequestException;

    /**
     * option is a plain int with no range declared in this interface, and the acting user id is
     * passed in explicitly. This follows the same shape as the changeStatus methods on the thread
     * and snapshot services, so callers must supply it themselves.
     */
    boolean changeStatus(Long votingRequestID,int option,Long userId) throws VotingRequestException;
    /***
     * Get the voting stats of under a specific voting request.
     * @param votingReqID
     * @return List<VotingRequestStatsDTO>
     * @throws VotingRequestException
     */
    List<VotingRequestStatsDTO> findByVotingRequestId(Long votingReqID) throws VotingRequestException;
}
