/*
 * Manages voting requests on collaboration threads. It creates a request together with a
 * system-authored VOTING post, lists a thread's requests with per-option vote counts and
 * percentages, records or replaces a user's single vote, switches a request between open and
 * closed, and lists individual votes. The options come from the voting config's property map,
 * where each option's objType is the integer stored in a vote and matched back when tallying.
 * Casting a vote and changing status each save first and then write an audit entry through
 * newAuditLog. Every public method runs in a transaction.
 */
package com.mivirel.reporting.collaboration.service.impl;

import com.mivirel.reporting.collaboration.controller.request.CreateCollaborationThreadPostDTO;
import com.mivirel.reporting.collaboration.controller.request.CreateVotingRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.DoVotingRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.GetCollabThreadPostVotingRequestDTO;
import com.mivirel.reporting.collaboration.controller.response.CollaborationThreadPostResponseDTO;
import com.mivirel.reporting.collaboration.controller.response.VotingValueResponseDTO;
import com.mivirel.reporting.collaboration.dto.VotingRequestStatsDTO;
import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.collaboration.entity.CollaborationUser;
import com.mivirel.reporting.collaboration.entity.VotingConfig;
import com.mivirel.reporting.collaboration.entity.VotingRequest;
import com.mivirel.reporting.collaboration.entity.VotingRequestStats;
import com.mivirel.reporting.collaboration.enums.CollaborationAuditLogType;
import com.mivirel.reporting.collaboration.enums.CollaborationThreadPostAuthorTypes;
import com.mivirel.reporting.collaboration.enums.CollaborationThreadPostTypes;
import com.mivirel.reporting.collaboration.exception.CollaborationThreadException;
import com.mivirel.reporting.collaboration.exception.VotingRequestException;
import com.mivirel.reporting.collaboration.repository.CollaborationThreadRepository;
import com.mivirel.reporting.collaboration.repository.CollaborationUserRepository;
import com.mivirel.reporting.collaboration.repository.VotingConfigRepository;
import com.mivirel.reporting.collaboration.repository.VotingRequestRepository;
import com.mivirel.reporting.collaboration.repository.VotingRequestStatsRepository;
import com.mivirel.reporting.collaboration.service.ICollaborationThreadPostService;
import com.mivirel.reporting.collaboration.service.IVotingRequestService;
import com.mivirel.reporting.collaboration.util.CollaborationBeanUtils;
import com.mivirel.reporting.collaboration.voting.VotingConfigObject;
import com.mivirel.reporting.collaboration.voting.VotingValueObject;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service class to manage voting requests
 */
@Service
public class VotingRequestService extends AbstractCollaborationService implements IVotingRequestService {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(VotingRequestService.class);

	/** The voting request repository. */
	@Autowired
	private VotingRequestRepository votingRequestRepository;
	
	/**
	 * Holds the individual votes. castVoting looks up the row for a request and collaboration user
	 * before creating one, so re-voting through this service updates that row instead of adding
	 * another.
	 */
	@Autowired
	private VotingRequestStatsRepository votingRequestStatsRepository;

	/** The voting config repository. */
	@Autowired
	private VotingConfigRepository votingConfigRepository;

	/** The collaboration thread post service. */
	@Autowired
	private ICollaborationThreadPostService collaborationThreadPostService;
	
	/**
	 * Resolves the thread reference for a new voting request.
	 */
	@Autowired
	private CollaborationThreadRepository collaborationThreadRepository;
	
	/**
	 * Maps the logged-in user to their membership in a given thread. Both creation and vote
	 * casting store that membership as the acting user.
	 */
	@Autowired
	private CollaborationUserRepository collaborationUserRepository;

	/** The audit event register. */
	@Autowired
	protected EventRegister<AuditEvent> auditEventRegister;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivirel.reporting.collaboration.service.IVotingRequestService#createVotingRequest(
	 * com.mivirel.reporting.collaboration.controller.request.CreateVotingRequestDTO)
	 */
	@Override
	@Transactional(rollbackFor = VotingRequestException.class)
	public CreateVotingRequestDTO createVotingRequest(CreateVotingRequestDTO votingRequestDTO)
			throws VotingRequestException {
		// getOne yields a JPA reference without loading the row. An unknown thread or config id
		// only surfaces when the reference is first used.
		CollaborationThread collaborationThread = collaborationThreadRepository.getOne(votingRequestDTO.getThreadId());
		CollaborationUser collaborationUser = collaborationUserRepository.findByCollaborationThreadIdAndUserId(votingRequestDTO.getThreadId(), getLoggedInUserId());
		VotingRequest votingRequest = new VotingRequest();
		votingRequest.setCollaborationThread(collaborationThread);
		votingRequest.setCollaborationUser(collaborationUser);
		// New requests start enabled, so castVoting accepts votes as soon as the request exists.
		votingRequest.setStatus(true);
		VotingConfig votingConfig = votingConfigRepository.getOne(votingRequestDTO.getVotingConfigId());
		votingRequest.setVotingConfig(votingConfig);
		// The comments text is stored as the description under locale "en". findByCollabThreadId
		// reads the description with that same locale.
		votingRequest.setDescription(new LocalizedString("en", votingRequestDTO.getComments()));
		votingRequestRepository.save(votingRequest);
		// The id exists only after save. It is copied to the returned DTO and also becomes the
		// post attribute below, so the save must come first.
		votingRequestDTO.setId(votingRequest.getId());

		// Links the thread post to the new request by putting the request id under the VOTING key.
		Map<CollaborationThreadPostTypes, Long> attributes = new LinkedHashMap<>();
		attributes.put(CollaborationThreadPostTypes.VOTING, votingRequest.getId());
		try {
			CreateCollaborationThreadPostDTO collaborationThreadPostDTO = new CreateCollaborationThreadPostDTO();
			collaborationThreadPostDTO.setLogin(getLoggedInUserLogin());
			collaborationThreadPostDTO.setUserId(getLoggedInUserId());
			collaborationThreadPostDTO.setThreadId(votingRequestDTO.getThreadId());
			// The post is authored as SYSTEM and typed VOTING, but it carries the logged-in user's
			// login and id and the request's thread.
			Long postId = collaborationThreadPostService.savePost(collaborationThreadPostDTO, attributes,
					CollaborationThreadPostAuthorTypes.SYSTEM, CollaborationThreadPostTypes.VOTING);
			LOGGER.info("Thread post saved for voting request with id [{}]", postId);
		} catch (CollaborationThreadException e) {
			LOGGER.error("Post save failed", e);
			// Wrapping the failure in VotingRequestException triggers rollbackFor, so the request
			// saved above is undone along with the failed post.
			throw new VotingRequestException("Post save failed");
		}
		LOGGER.info("Voting request created successfully");
		return votingRequestDTO;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivirel.reporting.collaboration.service.IVotingRequestService#findByCollabThreadId
	 * (com.mivirel.reporting.collaboration.controller.request.GetCollabThreadPostVotingRequestDTO)
	 */
	@Override
	@Transactional
	public List<CollaborationThreadPostResponseDTO> findByCollabThreadId(GetCollabThreadPostVotingRequestDTO collabThreadPostVotingRequestDTO)
			throws VotingRequestException {
		List<CollaborationThreadPostResponseDTO> list = null;
		// Builds one response per voting request in the thread, with every option of its config
		// and the tallied votes.
		List<VotingRequest> votingReqList = votingRequestRepository
				.findByCollaborationThreadId(collabThreadPostVotingRequestDTO.getThreadId());
		list = votingReqList.stream().map(voting -> {
			CollaborationThreadPostResponseDTO collaborationThreadPostResponseDTO = new CollaborationThreadPostResponseDTO();
			List<VotingValueResponseDTO> votingValues = new ArrayList<VotingValueResponseDTO>();
			VotingConfig votingConfig = voting.getVotingConfig();
			Map<String, VotingConfigObject> map = votingConfig.getConfigProperties();
			// Option order numbers start at 1 and follow the config map's iteration order. For
			// example, options A, B, C get 1, 2, 3.
			AtomicInteger index = new AtomicInteger(1);
			map.forEach((key, value) -> {
				VotingValueResponseDTO votingValueResponseDTO = new VotingValueResponseDTO();
				votingValueResponseDTO.setActive(true);
				votingValueResponseDTO.setLabel(value.getVotingName());
				votingValueResponseDTO.setOrder(index.getAndIncrement());
				// Votes and progress default to zero, so options nobody chose still appear,
				// showing 0 votes and 0 progress.
				votingValueResponseDTO.setVotes(0L);
				votingValueResponseDTO.setProgress(0L);
				votingValueResponseDTO.setVotingSubmitValue(value.getObjType());
				votingValues.add(votingValueResponseDTO);
			});
			List<VotingRequestStats> votingRequestStats = votingRequestStatsRepository.findByVotingRequestId(voting.getId());
			// The total is the number of vote rows for this request, or 0 when there are none.
			long totalVotes = (CollectionUtils.isNotEmpty(votingRequestStats)) ? votingRequestStats.size() : 0;
			LOGGER.debug("Total votes polled for voting request id [{}] is [{}]", voting.getId(), totalVotes);
			// Counts rows per stored vote value. For example, votes with values 1, 1 and 2 give
			// {1=2, 2=1}.
			Map<Integer, Long> stat = votingRequestStats.stream().collect(
					Collectors.groupingBy(p -> p.getVotingValue().getVotingValue(), Collectors.counting()));
			LOGGER.info("Voting values in request stats [{}]", stat);
			votingValues.stream().forEach(votingValue -> {
				// The option's objType selects its count. A count exists only when at least one
				// row exists, so totalVotes is then non-zero and the division is defined.
				Long count = stat.get(votingValue.getVotingSubmitValue());
				if (count != null) {
					votingValue.setVotes(count);
					// Integer division truncates. With 3 votes split 1/1/1, each option gets 33,
					// so the shown percentages can sum to less than 100.
					Long percentage = (count*100L)/totalVotes;
					if (percentage != null) {
						votingValue.setProgress(percentage);
					}
				}
			});
			// The description is read from the request's properties for locale "en". It fills both
			// attributeData and comments.
			String description = CollaborationBeanUtils.getPropertyFromMap(voting.getProperties(),
					"description", "en");
			collaborationThreadPostResponseDTO.setAttributeData(description);
			collaborationThreadPostResponseDTO.setAttributeId(voting.getId());
			collaborationThreadPostResponseDTO.setAttributeType(CollaborationThreadPostTypes.VOTING);
			collaborationThreadPostResponseDTO.setComments(description);
			// Reports whether the request is open, so clients can tell whether castVoting will
			// accept votes.
			collaborationThreadPostResponseDTO.setVotingActive(voting.isStatus());
			collaborationThreadPostResponseDTO.setVotingValues(votingValues);
			return collaborationThreadPostResponseDTO;
		}).collect(Collectors.toList());
		return list;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivirel.reporting.collaboration.service.IVotingRequestService#castVoting(com.
	 * orbit.reporting.collaboration.controller.request.DoVotingRequestDTO)
	 */
	@Override
	@Transactional
	public boolean castVoting(DoVotingRequestDTO votingRequestDTO) throws VotingRequestException {
		// Rejects a request id that does not belong to the stated thread. This keeps a member of
		// one thread from voting on another thread's request.
		VotingRequest votingRequest = votingRequestRepository.getOne(votingRequestDTO.getVotingReqId());
		if (!Objects.equals(votingRequest.getCollaborationThread().getId(), votingRequestDTO.getThreadId())) {
			throw new VotingRequestException("Voting request does not belong to the given thread");
		}
		// Closed requests refuse new votes and changes to existing ones.
		if (!votingRequest.isStatus()) {
			LOGGER.info("Voting request is already disabled, Hence cannot cast the vote");
			throw new VotingRequestException("Voting request is already disabled, Hence cannot cast the vote");
		}
		// The voter is the logged-in user's membership in the thread, which was just checked to
		// match the request's thread.
		CollaborationUser collaborationUser = collaborationUserRepository.findByCollaborationThreadIdAndUserId(
				votingRequestDTO.getThreadId(), getLoggedInUserId());
		VotingRequestStats requestStats = votingRequestStatsRepository
				.findByVotingRequestIdAndCollaborationUserId(votingRequestDTO.getVotingReqId(), collaborationUser.getId());
		CollaborationAuditLogType auditLogType = null;
		// No existing row means a first vote, which creates a new row. Otherwise the stored value
		// is overwritten, so each user holds at most one vote per request.
		if (requestStats == null) {
			auditLogType = CollaborationAuditLogType.VOTE_CASTING_CREATE;
			LOGGER.debug("Collab user with id [{}] is fresh voting for voting request id [{}]",
					collaborationUser.getId(), votingRequestDTO.getVotingReqId());
			requestStats = new VotingRequestStats();
			VotingValueObject votingValueObject = new VotingValueObject();
			votingValueObject.setVotingValue(votingRequestDTO.getStatusCode());
			requestStats.setVotingValue(votingValueObject);
			requestStats.setCollaborationUser(collaborationUser);
			requestStats.setVotingRequest(votingRequest);
		} else {
			auditLogType = CollaborationAuditLogType.VOTE_CASTING_UPDATE;
			LOGGER.debug("Collab user with id [{}] is re voting for voting request id [{}]", collaborationUser.getId(),
					votingRequestDTO.getVotingReqId());
			// Reuses the existing value object and only replaces its integer value.
			VotingValueObject votingValueObject = requestStats.getVotingValue();
			votingValueObject.setVotingValue(votingRequestDTO.getStatusCode());
			requestStats.setVotingValue(votingValueObject);
		}
		// Set on both paths, so votedAt always records the most recent vote rather than the first
		// one.
		requestStats.setVotedAt(new Date());
		votingRequestStatsRepository.save(requestStats);
		// Audits against the request id, with CREATE for a first vote and UPDATE for a re-vote.
		newAuditLog(auditLogType, votingRequest.getId(), getLoggedInUserLogin());
		LOGGER.info("Voting cast processed for voting request id = [{}]", votingRequestDTO.getVotingReqId());
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivirel.reporting.collaboration.service.IVotingRequestService#changeStatus(java.
	 * lang.Long, int, java.lang.Long)
	 */
	@Override
	@Transactional
	public boolean changeStatus(Long votingReqId, int statusCode, Long userId) throws VotingRequestException {
		boolean result = false;
		// A status code of 1 enables the request and any other code disables it. Requesting 0 on a
		// disabled request, or 1 on an enabled one, is rejected.
		VotingRequest votingRequest = votingRequestRepository.getOne(votingReqId);
		if (!votingRequest.isStatus() && statusCode == 0) {
			LOGGER.info("Voting request is already disabled, Hence cannot change the status");
			throw new VotingRequestException("Voting request is already disabled, Hence cannot change the status");
		}
		if (votingRequest.isStatus() && statusCode == 1) {
			LOGGER.info("Voting request is already enabled, Hence cannot change the status");
			throw new VotingRequestException("Voting request is already enabled, Hence cannot change the status");
		}
		
		// A code other than 0 or 1 passes both checks and disables the request. For example, 2 on
		// an already disabled request saves it unchanged and logs VOTING_REQUEST_DISABLE.
		votingRequest.setStatus(statusCode == 1);
		votingRequestRepository.save(votingRequest);
		CollaborationAuditLogType auditLogType = null;
		// The audit type follows the same rule as the new status: 1 gives ENABLE and anything else
		// gives DISABLE.
		auditLogType = (statusCode == 1) ? CollaborationAuditLogType.VOTING_REQUEST_ENABLE : CollaborationAuditLogType.VOTING_REQUEST_DISABLE;
		newAuditLog(auditLogType, votingRequest.getId(), getLoggedInUserLogin());
		result = true;
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mivirel.reporting.collaboration.service.IVotingRequestService#
	 * findByVotingRequestId(java.lang.Long)
	 */
	@Override
	@Transactional
	public List<VotingRequestStatsDTO> findByVotingRequestId(Long votingRequestId) throws VotingRequestException {
		List<VotingRequestStatsDTO> votingRequestStatsDTOs = null;
		// Loaded once so every vote can be resolved against the same config's options.
		VotingRequest votingRequest = votingRequestRepository.getOne(votingRequestId);
		List<VotingRequestStats> votingRequestStats = votingRequestStatsRepository.findByVotingRequestId(votingRequestId);
		// Maps each vote row to a DTO holding the voter's membership id, login, vote time and
		// option name.
		votingRequestStatsDTOs = votingRequestStats.stream().map(stat -> {
			VotingRequestStatsDTO requestStatsDTO = new VotingRequestStatsDTO();
			requestStatsDTO.setCollabUser(stat.getCollaborationUser().getId());
			requestStatsDTO.setId(stat.getId());
			requestStatsDTO.setVotedAt(stat.getVotedAt());
			requestStatsDTO.setVotingRequestId(votingRequestId);
			requestStatsDTO.setVotedBy(stat.getCollaborationUser().getUser().getLogin());
			Map<String,VotingConfigObject> map = votingRequest.getVotingConfig().getConfigProperties();
			// The option whose objType equals the stored value supplies the name. If no option
			// matches, votingValue stays unset. If several match, the last one in map iteration
			// order wins.
			map.forEach((key, value) -> {
				if (value.getObjType() == stat.getVotingValue().getVotingValue()) {
					requestStatsDTO.setVotingValue(value.getVotingName());
				}
			});
			return requestStatsDTO;
		}).collect(Collectors.toList());
		return votingRequestStatsDTOs;
	}

}
