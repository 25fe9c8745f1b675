/*
 * Ext Direct endpoints for voting on collaboration threads, delegating to IVotingRequestService
 * and IVotingConfigService. Where a request DTO carries identity, the caller's id and login from
 * the base controller are set on it before the service call. Results return as maps keyed
 * "records", "status" and "msg", or as form post results. The service exceptions caught are logged
 * and turned into a "fail" status or a form error instead of being thrown to the client.
 */
package com.mivirel.reporting.collaboration.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;

import com.mivirel.reporting.collaboration.controller.request.CreateVotingRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.DoVotingRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.GetCollabThreadPostVotingRequestDTO;
import com.mivirel.reporting.collaboration.controller.response.CollaborationThreadPostResponseDTO;
import com.mivirel.reporting.collaboration.controller.response.VotingConfigResponseDTO;
import com.mivirel.reporting.collaboration.dto.VotingConfigDTO;
import com.mivirel.reporting.collaboration.dto.VotingRequestStatsDTO;
import com.mivirel.reporting.collaboration.exception.VotingConfigException;
import com.mivirel.reporting.collaboration.exception.VotingRequestException;
import com.mivirel.reporting.collaboration.service.IVotingConfigService;
import com.mivirel.reporting.collaboration.service.IVotingRequestService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.validation.annotation.Validated;

/**
 * <p>VotingRequestController class.</p>
 */
@Controller("VotingRequestController")
public class VotingRequestController extends AbstractCollaborationBaseController {

  private static final Logger LOGGER = LoggerFactory.getLogger(VotingRequestController.class);
  /** variable votingRequestService. */
  @Autowired
  private IVotingRequestService votingRequestService;
  /** variable votingConfigService. */
  @Autowired
  private IVotingConfigService votingConfigService;

  /**
   * <p>findAllVotingRequestsByThread.</p>
   *
   * @param threadId a {@link java.lang.Long} object.
   * @return java.util.Map<java.lang.String,java.lang.Object>
   */
  @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
  public Map<String, Object> findAllVotingRequestsByThread(Long threadId) {
    LOGGER.info("Fetching thread post voting requests of thread [{}]", threadId);
    Map<String, Object> map = new HashMap<String, Object>();
    // The DTO combines the thread id with the caller's identity so the service can decide which
    // posts that user receives.
    GetCollabThreadPostVotingRequestDTO threadPostVotingRequestDTO = new GetCollabThreadPostVotingRequestDTO();
    threadPostVotingRequestDTO.setUserId(getLoggedInUserId());
    threadPostVotingRequestDTO.setThreadId(threadId);
    threadPostVotingRequestDTO.setLogin(getLoggedInUserLogin());
    List<CollaborationThreadPostResponseDTO> list;
    try {
      // On failure the map holds only "status" set to "fail" and has no "records" key.
      list = votingRequestService.findByCollabThreadId(threadPostVotingRequestDTO);
      map.put("records", list);
    } catch (VotingRequestException e) {
      LOGGER.error("Voting request get failed due to [{}]", e);
      map.put("status", "fail");
    }
    return map;
  }
  
  /**
   * <p>findAllVotingConfigs.</p>
   *
   * @return java.util.Map<java.lang.String,java.lang.Object>
   */
  @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
  public Map<String, Object> findAllVotingConfigs() {
    LOGGER.info("Fetching all voting configs by user [{}]", getLoggedInUserLogin());
    Map<String, Object> map = new HashMap<String, Object>();
    List<VotingConfigResponseDTO> votingConfigResponseDTOs = null;
    List<VotingConfigDTO> votingConfigDTOs = null;
      try {
        // If the config service throws, votingConfigDTOs stays null and the map gets "status"
        // "fail".
        votingConfigDTOs = votingConfigService.getVotingConfigs();
      } catch (VotingConfigException e) {
        LOGGER.error("Voting configs does not exist due to [{}]", e);
        map.put("status", "fail");
      }
	// The null check means a failed lookup still puts a "records" entry, with a null value, while
	// an empty service list becomes an empty records list.
	if (votingConfigDTOs != null) {
		votingConfigResponseDTOs = votingConfigDTOs.stream()
				.map(dto -> {
					VotingConfigResponseDTO responseDTO = new VotingConfigResponseDTO();
					responseDTO.setId(dto.getId());
					responseDTO.setDefaultVotingConfig(dto.isDefaultVotingConfig());
					// Each config's values are exposed to the client under votingValues, alongside
					// its id and default flag.
					responseDTO.setVotingValues(dto.getVotingConfigValues());
					return responseDTO;
				})
				.collect(Collectors.toList());
	}
	map.put("records", votingConfigResponseDTOs);
    return map;
  }

  /**
   * <p>doVotingRequest.</p>
   *
   * @param doVotingRequestDTO a {@link com.mivirel.reporting.collaboration.controller.request.DoVotingRequestDTO} object.
   * @return {@link java.util.Map} object.
   */
  @ExtDirectMethod
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).CASTING_VOTE)")
  public Map<String, String> doVotingRequest(DoVotingRequestDTO doVotingRequestDTO) {
    Map<String, String> map = new HashMap<String, String>();
    // Caller identity overwrites any user id or login bound from the client request.
    doVotingRequestDTO.setUserId(getLoggedInUserId());
    doVotingRequestDTO.setLogin(getLoggedInUserLogin());
    try {
      // The service's boolean is only logged; the map reports "success" whenever castVoting
      // returns without throwing.
      boolean result = votingRequestService.castVoting(doVotingRequestDTO);
      LOGGER.info("Voting cast processed by user = [{}] and status is = [{}]", getLoggedInUserLogin(), result);
      map.put("status", "success");
    } catch (VotingRequestException e) {
      LOGGER.error("Voting cast failed due to [{}]", e);
      map.put("status", "fail");
    }
    return map;
  }

  /**
   * <p>createVotingRequest.</p>
   *
   * @param createVotingRequestDTO a {@link com.mivirel.reporting.collaboration.controller.request.CreateVotingRequestDTO} object.
   * @param bindingResult a {@link org.springframework.validation.BindingResult} object.
   * @return ExtDirectFormPostResult
   */
  @ExtDirectMethod(ExtDirectMethodType.FORM_POST)
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).CREATE_VOTING_REQUEST)")
  public ExtDirectFormPostResult createVotingRequest(@Validated CreateVotingRequestDTO createVotingRequestDTO,
      BindingResult bindingResult) {
    if (bindingResult.hasErrors()) {
      // Field errors from binding are sent back inside the form result so the client can mark the
      // offending fields.
      return new ExtDirectFormPostResult(bindingResult);
    }
    createVotingRequestDTO.setUserId(getLoggedInUserId());
    createVotingRequestDTO.setLogin(getLoggedInUserLogin());
    ExtDirectFormPostResult resp = new ExtDirectFormPostResult(true);
    try {
      // The DTO is replaced by the service's return value, which supplies the id added to the
      // result under "Voting request Id".
      createVotingRequestDTO = votingRequestService.createVotingRequest(createVotingRequestDTO);
      LOGGER.info("Returned voting request id from service is [{}]", createVotingRequestDTO.getId());
      resp.addResultProperty("Voting request Id", createVotingRequestDTO.getId());
    } catch (Exception e) {
      LOGGER.error("Voting request  save not proeccesed [{}]", e);
      resp.addError("Save", e.getMessage());
    }
    // The thread id logged comes from whichever DTO the variable holds: the saved one on success,
    // the submitted one after an exception.
    LOGGER.info("Voting request created by [ user = {} and for thread = {} ]", getLoggedInUserLogin(),
        createVotingRequestDTO.getThreadId());
    return resp;
  }

  /**
   * <p>votingSummary. </p>
   *
   * @param votingReqId a {@link java.lang.Long} object.
   * @return Map<String , Object>
   */
  @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).VIEW_VOTING_SUMMARY)")
  public Map<String, Object> votingSummary(Long votingReqId) {
    Map<String, Object> map = new HashMap<String, Object>();
    try {
      // The summary is a list of stats entries for the one voting request id, returned as the
      // store's records.
      List<VotingRequestStatsDTO> votingRequestStatsDTOs = votingRequestService.findByVotingRequestId(votingReqId);
      map.put("records", votingRequestStatsDTOs);
    } catch (VotingRequestException e) {
      LOGGER.error("Voting summary failed due to [{}]", e);
      // On failure only "status" "fail" is returned, yet the info log below still runs.
      map.put("status", "fail");
    }
    LOGGER.info("Voting summary found for voting request id [{}]", votingReqId);
    return map;
  }
  
  /**
   * statusCode is passed to the service with the caller's id; a VotingRequestException returns
   * "fail" with its message, and any other return reports "success" while the service's boolean is
   * only logged.
   */
  @ExtDirectMethod
	public Map<String, String> changeStatus(Long votingReqId, int statusCode) {
		boolean b;
		Map<String, String> map = new HashMap<>();
		try {
			b = votingRequestService.changeStatus(votingReqId, statusCode, getLoggedInUserId());
			LOGGER.info("Voting request status change request processed and result is [{}]", b);
		} catch (VotingRequestException e) {
			map.put("status", "fail");
			map.put("msg", e.getMessage());
			return map;
		}
		map.put("status", "success");
		map.put("msg", "Voting request status change request processed");
		LOGGER.info("Voting request status change request processed by [{}] and thread id [{}]", getLoggedInUserLogin(), votingReqId);
		return map;
	}
}
