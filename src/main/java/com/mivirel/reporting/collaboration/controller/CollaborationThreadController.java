/*
 * Exposes collaboration-thread operations to an Ext Direct client: locking and unlocking,
 * archiving, paged and unpaged listing, loading one thread, managing collaborators, removal,
 * creation and update. Every operation that takes a thread id first calls isThreadCollaborator
 * from the base controller for the logged-in user. It then delegates to
 * ICollaborationThreadService or reads CollaborationThreadRepository directly. Map-returning
 * methods turn a false result or a CollaborationThreadException into a map with "status" and "msg"
 * keys instead of an error response. Form posts answer with ExtDirectFormPostResult built from the
 * BindingResult, so validation errors reach the form.
 */
package com.mivirel.reporting.collaboration.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.collaboration.controller.request.CreateCollaborationThreadRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.GetCollabThreadRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.UpdateCollaborationThreadRequestDTO;
import com.mivirel.reporting.collaboration.controller.response.CollaborationThreadResponseDTO;
import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.collaboration.exception.AnnotationException;
import com.mivirel.reporting.collaboration.exception.CollaborationThreadException;
import com.mivirel.reporting.collaboration.repository.CollaborationThreadRepository;
import com.mivirel.reporting.collaboration.service.IAnnotationService;
import com.mivirel.reporting.collaboration.service.ICollaborationThreadService;
import com.mivirel.reporting.collaboration.tx.OrbitReadTransaction;
import com.mivirel.reporting.collaboration.util.CollaborationBeanUtils;
import com.mivirel.reporting.collaboration.util.ObjectAdaptorUtils;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Collaboration thread controller
 */
@Controller("CollaborationThreadController")
public class CollaborationThreadController extends AbstractCollaborationBaseController {

	private static final Logger LOGGER = LoggerFactory.getLogger(CollaborationThreadController.class);

	/**
	 * Used only by the paged listing, to decide per thread whether it may be removed.
	 */
	@Autowired
	private IAnnotationService annotationService;

	/**
	 * Read directly for the paged listing, its total count and single-thread loads, without going
	 * through the service.
	 */
	@Autowired
	private CollaborationThreadRepository collaborationThreadRepository;

	@Autowired
	private ICollaborationThreadService collaborationThreadService;

	/**
	 * Passes any status code to the service unchanged, unlike archiveThread, which accepts only
	 * -1; the caller always gets a map whose "status" is "success" or "fail".
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).LOCK_UNLOCK_THREAD)")
	public Map<String, String> changeStatus(Long threadId, int statusCode) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			// Throwing inside the try routes control to the catch below, so a non-collaborator
			// gets {"status":"fail","msg":"Collaboration user does not exist"} rather than an
			// exception.
			if (!isThreadCollaborator(threadId)) {
				throw new CollaborationThreadException("Collaboration user does not exist");
			}
			boolean flag = collaborationThreadService.changeStatus(threadId, statusCode, getLoggedInUserId());
			LOGGER.info("Thread status change request processed and result is [{}]", flag);
			// A false service result returns early, so the success entries below are written only
			// when the call returned true.
			if (!flag) {
				map.put("status", "fail");
				map.put("msg", "Collaboration thread status change request failed");
				return map;
			}
		} catch (CollaborationThreadException ex) {
			map.put("status", "fail");
			map.put("msg", ex.getMessage());
			return map;
		}
		map.put("status", "success");
		map.put("msg", "Collaboration thread status change request processed");

		LOGGER.info("Collaboration thread status change request processed by [{}] and thread id [{}]",
				getLoggedInUserLogin(), threadId);
		return map;
	}

	/**
	 * Same flow and map shape as changeStatus, but restricted to the archive code and guarded by a
	 * separate authority.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).ARCHIVE_THREAD)")
	public Map<String, String> archiveThread(Long threadId, int statusCode) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			if (!isThreadCollaborator(threadId)) {
				throw new CollaborationThreadException("Collaboration user does not exist");
			}
			// only the archive code (-1); lock and unlock go through changeStatus
			boolean flag = statusCode == -1 && collaborationThreadService.changeStatus(threadId, statusCode, getLoggedInUserId());
			LOGGER.info("Thread status change request processed and result is [{}]", flag);
			if (!flag) {
				map.put("status", "fail");
				map.put("msg", "Collaboration thread archive request failed");
				return map;
			}
		} catch (CollaborationThreadException ex) {
			map.put("status", "fail");
			map.put("msg", ex.getMessage());
			return map;
		}
		map.put("status", "success");
		map.put("msg", "Collaboration thread archive request processed");

		LOGGER.info("Collaboration thread archive request processed by [{}] and thread id [{}]", getLoggedInUserLogin(),
				threadId);
		return map;
	}

	/**
	 * Unpaged listing through the service; the request DTO carries only the session user id, so
	 * the client cannot ask for another user's threads.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).VIEW_COLLABORATION_THREADS_THREAD)")
	public ExtDirectStoreResult<CollaborationThreadResponseDTO> findAllByLoggedInUser() {
		LOGGER.info("Fetching collaboration threads of user [{}]", getLoggedInUserLogin());
		GetCollabThreadRequestDTO collabThreadRequestDTO = new GetCollabThreadRequestDTO();
		collabThreadRequestDTO.setUserId(getLoggedInUserId());
		List<CollaborationThreadResponseDTO> collaborationThreadDTOs = null;
		try {
			collaborationThreadDTOs = collaborationThreadService.findAllByLoggedInUser(collabThreadRequestDTO);
		} catch (CollaborationThreadException ex) {
			LOGGER.error("Threads does not exist due to [{}]", ex);
			ExtDirectStoreResult<CollaborationThreadResponseDTO> failed = new ExtDirectStoreResult<CollaborationThreadResponseDTO>();
			failed.setSuccess(Boolean.FALSE);
			return failed;
		}
		LOGGER.info("Collab threads returned for user [{}]", getLoggedInUserLogin());
		return new ExtDirectStoreResult(collaborationThreadDTOs);
	}

	/**
	 * Paged listing for the Ext store; the map keys "totalCount" and "records" are what the client
	 * reads to size its pager and fill its grid.
	 */
	@OrbitReadTransaction
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).VIEW_COLLABORATION_THREADS_THREAD)")
	public Map<String, Object> findThreadsByLoggedInUser(ExtDirectStoreReadRequest storeReadRequest) {
		LOGGER.info("Fetching collaboration threads of user [{}]", getLoggedInUserLogin());
		Map<String, Object> map = new HashMap<String, Object>();
		int limit = storeReadRequest.getLimit();

		// The client's page is 1-based and the sort helper takes a zero-based index, so page 1
		// with limit 25 becomes index 0 and page 3 becomes index 2; Boolean.TRUE is the same
		// filter value given to the count query below.
		List<CollaborationThread> collaborationThreads = collaborationThreadRepository
				.findAllThreadsByUserId(getLoggedInUserId(), Boolean.TRUE, CollaborationBeanUtils
						.buildLastModifiedSort(storeReadRequest.getPage() - 1, limit));
		// The total comes from a separate count query, not from the size of this page, so with 60
		// matching threads and limit 25 the client sees 60 and can offer three pages.
		map.put("totalCount",
				collaborationThreadRepository.findCountAllThreadsByUserId(getLoggedInUserId(), Boolean.TRUE));
		List<CollaborationThreadResponseDTO> collaborationThreadDTOs = collaborationThreads.stream().map(thread -> {
			CollaborationThreadResponseDTO collaborationThreadResponseDTO = ObjectAdaptorUtils
					.transformToCollaborationThreadResponse(thread);
			// Every thread returned by this user-scoped query is marked as associated with the
			// caller.
			collaborationThreadResponseDTO.setAssociated(true);
			// Removability is what checkExistAnnotations reports for the thread id with the flag
			// true.
			try {
				collaborationThreadResponseDTO
						.setRemovable(annotationService.checkExistAnnotations(thread.getId(), true));
			}catch (AnnotationException ex) {
				LOGGER.error("Unable to check annotations exist due to [{}]", ex);
			}
			return collaborationThreadResponseDTO;
		}).collect(Collectors.toList());
		map.put("records", collaborationThreadDTOs);

		// The guard skips the size and login lookups when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Collaboration threads size [{}] for user [{}]", collaborationThreadDTOs.size(),
					getLoggedInUserLogin());
		}
		LOGGER.info("Collab threads returned for user [{}]", getLoggedInUserLogin());
		return map;
	}

	/**
	 * Form-load variant of findThread; unlike the map-returning methods, a non-collaborator gets
	 * UnAuthorizedOrbitActionException thrown to the caller instead of a fail map.
	 */
	@OrbitReadTransaction
	@ExtDirectMethod(ExtDirectMethodType.FORM_LOAD)

	public CollaborationThreadResponseDTO loadForm(@RequestParam("collabThreadId") long collabThreadId)
			throws UnAuthorizedOrbitActionException {
		if (!isThreadCollaborator(collabThreadId)) {
			throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
		}
		// Reached only after the collaborator check passes, so the thread is looked up only for
		// callers who belong to it.
		CollaborationThread collabThread = collaborationThreadRepository.getOne(collabThreadId);
		return ObjectAdaptorUtils.transformToCollaborationThreadResponse(collabThread);
	}

	/**
	 * Plain Ext Direct call with the same check and transformation as loadForm, taking a boxed
	 * Long and without the read-transaction annotation.
	 */
	@ExtDirectMethod
	public CollaborationThreadResponseDTO findThread(Long collabThreadId) throws UnAuthorizedOrbitActionException {
		if (!isThreadCollaborator(collabThreadId)) {
			throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
		}
		CollaborationThread collabThread = collaborationThreadRepository.getOne(collabThreadId);
		return ObjectAdaptorUtils.transformToCollaborationThreadResponse(collabThread);
	}

	/**
	 * Validates the DTO, checks membership, stamps the caller's identity onto the DTO and lets the
	 * service apply the collaborator changes; the boolean outcome picks the success or fail
	 * message.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).MANAGE_COLLABORATION_USERS_THREAD)")
	public Map<String, String> manageThreadCollaborators(@Valid UpdateCollaborationThreadRequestDTO collaborationThreadRequestDTO) {
		Map<String, String> resultMap = new HashMap<String, String>();
		LOGGER.debug("Removing the collaboration thread [{}] by user [{}]",
				collaborationThreadRequestDTO.getId(), getLoggedInUserLogin());
		try {
			if (!isThreadCollaborator(collaborationThreadRequestDTO.getId())) {
				throw new CollaborationThreadException("Collaboration user does not exist");
			}
			// Overwrites any login or user id sent by the client, so the service always acts as
			// the session user.
			collaborationThreadRequestDTO.setLogin(getLoggedInUserLogin());
			collaborationThreadRequestDTO.setUserId(getLoggedInUserId());
			
			boolean result = collaborationThreadService.manageCollaborators(collaborationThreadRequestDTO);
			LOGGER.info("Thread collaborators update request processed for thread [{}] and status is [{}]", collaborationThreadRequestDTO.getId(), result);
			if (result) {
				resultMap.put("status", "success");
				resultMap.put("msg", "Thread collaborators update processed");
			} else {
				resultMap.put("status", "fail");
				resultMap.put("msg", "Thread collaborators update process failed");
			}

		} catch (CollaborationThreadException ex) {
			LOGGER.error("Thread collaborators update request failed due to [{}]", ex);
			resultMap.put("status", "fail");
			resultMap.put("msg", ex.getMessage());
		}
		return resultMap;
	}
	
	/**
	 * Builds a fresh update DTO holding only the thread id and the session user id, so removal
	 * needs nothing from the client but the id.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REMOVE_THREAD)")
	public Map<String, String> remove(Long threadId) {
		Map<String, String> resultMap = new HashMap<String, String>();
		LOGGER.debug("Removing the collaboration thread [{}] by user [{}]"
				,threadId , getLoggedInUserLogin());
		try {
			if (!isThreadCollaborator(threadId)) {
				throw new CollaborationThreadException("Collaboration user does not exist");
			}
			UpdateCollaborationThreadRequestDTO collaborationThreadRequestDTO = new UpdateCollaborationThreadRequestDTO();
			collaborationThreadRequestDTO.setId(threadId);
			collaborationThreadRequestDTO.setUserId(getLoggedInUserId());
			// The service's boolean decides between the removed and remove-failed messages; an
			// exception goes to the catch with its own message.
			boolean flag = collaborationThreadService.removeThread(collaborationThreadRequestDTO);
			LOGGER.info("Thread remove request processed and result is [{}]", flag);
			if (flag) {
				resultMap.put("status", "success");
				resultMap.put("msg", "Collaboration thread removed successfully");
			} else {
				resultMap.put("status", "fail");
				resultMap.put("msg", "Collaboration thread remove process failed");
			}
			
		} catch (CollaborationThreadException ex) {
			LOGGER.error("Thread remove process failed due to [{}]", ex);
			resultMap.put("status", "fail");
			resultMap.put("msg", ex.getMessage());
		}
		return resultMap;
	}

	/**
	 * Creation needs no membership check because there is no existing thread yet; when binding
	 * errors exist the service is skipped and the errors return to the form.
	 */
	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).CREATE_THREAD)")
	public ExtDirectFormPostResult save(@Valid CreateCollaborationThreadRequestDTO collaborationThreadRequestDTO,
			BindingResult result) {
		CollaborationThreadResponseDTO collaborationThreadResponseDTO = null;
		if (!result.hasErrors()) {
			LOGGER.debug("Saving the collaboration thread for user email [{}]", getLoggedInUserLogin());
			try {
				// The user id comes from the session, never from the posted form.
				collaborationThreadRequestDTO.setUserId(getLoggedInUserId());
				collaborationThreadResponseDTO = collaborationThreadService
						.saveThread(collaborationThreadRequestDTO);
				// The returned DTO is used only for this log entry; the client's result is built
				// from the BindingResult.
				LOGGER.info("Collaboration thread id [{}] name [{}] created by user email [{}]",
						collaborationThreadResponseDTO.getId(), collaborationThreadRequestDTO.getName(),
						getLoggedInUserLogin());

			} catch (CollaborationThreadException ex) {
				LOGGER.error("Thread save request not processed due to [{}]", ex);
				// A service failure returns a bare false result, carrying no field errors and not
				// the exception message.
				return new ExtDirectFormPostResult(false);
			}

		}
		// Reached with no binding errors after a save, meaning success, or with binding errors,
		// which are passed back to the form.
		return new ExtDirectFormPostResult(result);

	}

	/**
	 * Same flow as save, plus the membership check inside the try, so a non-collaborator gets a
	 * bare false result rather than an exception.
	 */
	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).UPDATE_THREAD)")
	public ExtDirectFormPostResult update(@Valid UpdateCollaborationThreadRequestDTO collaborationThreadRequestDTO,
			BindingResult result) {
		CollaborationThreadResponseDTO collaborationThreadResponseDTO = null;
		if (!result.hasErrors()) {
			LOGGER.debug("Saving the collaboration thread for user email [{}]", getLoggedInUserLogin());
			try {
				if (!isThreadCollaborator(collaborationThreadRequestDTO.getId())) {
					throw new CollaborationThreadException("Collaboration user does not exist");
				}
				collaborationThreadRequestDTO.setUserId(getLoggedInUserId());
				collaborationThreadResponseDTO = collaborationThreadService
						.updateThread(collaborationThreadRequestDTO);
				// The logged result only records whether the service returned a DTO; a null return
				// still yields a successful form result below.
				LOGGER.info("Collaboration thread id [{}] name [{}] updated by user email [{}] and the result is [{}]",
						collaborationThreadRequestDTO.getId(), collaborationThreadRequestDTO.getName(),
						getLoggedInUserLogin(), collaborationThreadResponseDTO != null);

			} catch (CollaborationThreadException ex) {
				LOGGER.error("Thread update not processed due to [{}]", ex);
				return new ExtDirectFormPostResult(false);
			}

		}
		// As in save, success depends only on the BindingResult once no exception was thrown.
		return new ExtDirectFormPostResult(result);

	}
}
