/*
 * Exposes snapshot operations to an Ext Direct client, plus one plain POST endpoint, by wrapping
 * ISnapshotService, SnapshotRepository and IAnnotationService. Methods that send a request DTO to
 * the service first fill it with the caller's id and login from the base controller, so the user
 * named in the request is the logged-in user. Methods that act on one snapshot load it through the
 * repository and pass it to canViewSnapshot, refusing the call when that check returns false. Most
 * methods catch service exceptions and return failed store results, failed form results or status
 * maps; update and getSnapshotImageContent let them propagate to the caller.
 */
package com.mivirel.reporting.collaboration.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.collaboration.controller.request.CreateCollaborationThreadPostDTO;
import com.mivirel.reporting.collaboration.controller.request.GetSnapshotRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.UpdateSnapshotRequestDTO;
import com.mivirel.reporting.collaboration.controller.response.SnapshotResponseDTO;
import com.mivirel.reporting.collaboration.entity.Snapshot;
import com.mivirel.reporting.collaboration.exception.AnnotationException;
import com.mivirel.reporting.collaboration.exception.SnapshotException;
import com.mivirel.reporting.collaboration.repository.SnapshotRepository;
import com.mivirel.reporting.collaboration.service.IAnnotationService;
import com.mivirel.reporting.collaboration.service.ISnapshotService;
import com.mivirel.reporting.collaboration.tx.OrbitReadTransaction;
import com.mivirel.reporting.collaboration.util.ObjectAdaptorUtils;
import com.mivirel.reporting.collaboration.validator.CollaborationFileUploadValidator;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.io.IOException;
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
import org.springframework.validation.FieldError;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The bean is registered under an explicit name, and the helpers getLoggedInUserId,
 * getLoggedInUserLogin and canViewSnapshot used throughout are inherited from
 * AbstractCollaborationBaseController.
 */
@Controller("SnapshotController")
public class SnapshotController extends AbstractCollaborationBaseController {

  /** variable LOGGER. */
  private static final Logger LOGGER = LoggerFactory.getLogger(SnapshotController.class);

  /** variable snapshotRepository. */
  @Autowired
  private SnapshotRepository snapshotRepository;

  /** variable snapshotService. */
  @Autowired
  private ISnapshotService snapshotService;

  /** variable collaborationFileUploadValidator. */
  @Autowired
  private CollaborationFileUploadValidator collaborationFileUploadValidator;

  /** variable annotationService. */
  @Autowired
  private IAnnotationService annotationService;

  /**
   * Method findAllByLoggedInUser.
   *
   * @return ExtDirectStoreResult<SnapshotResponseDTO>
   */
  @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
  public ExtDirectStoreResult<SnapshotResponseDTO> findAllByLoggedInUser() {
    LOGGER.debug("Fetching snapshots of owner [{}]", getLoggedInUserLogin());
    // The request carries only the caller's id and login, so the service is asked for that user's
    // snapshots and nothing the client sends can widen the query.
    GetSnapshotRequestDTO snapshotRequestDTO = new GetSnapshotRequestDTO();
    snapshotRequestDTO.setUserId(getLoggedInUserId());
    snapshotRequestDTO.setLogin(getLoggedInUserLogin());
    List<SnapshotResponseDTO> snapshotResponseDTOs = null;
    try {
      snapshotResponseDTOs = snapshotService.findAllByLoggedInUser(snapshotRequestDTO);
      LOGGER.info("Returning snapshots by user id [{}] and result size is [{}]", getLoggedInUserLogin(),
          snapshotResponseDTOs.size());
    } catch (SnapshotException e) {
      // On SnapshotException the grid receives an empty store result flagged success false instead
      // of a thrown error.
      LOGGER.error("Snapshots does not exist due to [{}]", e);
      ExtDirectStoreResult<SnapshotResponseDTO> failed = new ExtDirectStoreResult<SnapshotResponseDTO>();
      failed.setSuccess(Boolean.FALSE);
      return failed;
    }
    // The normal path wraps the service list as the store's records, with the store's default
    // success state.
    return new ExtDirectStoreResult<SnapshotResponseDTO>(snapshotResponseDTOs);
  }

  /**
   * Method saveSnapshot.
   *
   * @param snapshotRequestDTO
   *          CreateCollaborationThreadPostDTO
   * @param bindingResult
   *          BindingResult
   * @return ExtDirectFormPostResult
   */
  @PostMapping(value = "/web/secure/saveSnapshot")
  @ResponseBody
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).CREATE_SNAPSHOT)")
  public ExtDirectFormPostResult saveSnapshot(@ModelAttribute @Validated CreateCollaborationThreadPostDTO snapshotRequestDTO,
      BindingResult bindingResult) {

    // The custom file validator runs after the @Validated annotation checks and writes into the
    // same BindingResult, so hasErrors below covers both kinds of failure.
    collaborationFileUploadValidator.validate(snapshotRequestDTO, bindingResult);
    if (bindingResult.hasErrors()) {
      // Only the error on the "file" field is reported; if validation failed on some other field,
      // errorCode stays an empty string.
      FieldError fieldError = bindingResult.getFieldError("file");
      String errorCode = "";
      if (null != fieldError) {
        errorCode = fieldError.getCode();
      }
      // The file may be absent when validation fails, so the filename is only logged when one was
      // uploaded.
      if (snapshotRequestDTO.getFile() != null) {
        LOGGER.warn("Snapshot image upload [{}] failed due to file validation error [{}]", snapshotRequestDTO.getFile()
            .getOriginalFilename(), errorCode);
        LOGGER.warn("Snapshot creation failed by user [{}] for file [{}]", getLoggedInUserLogin(), snapshotRequestDTO.getFile()
            .getOriginalFilename());
      }
      ExtDirectFormPostResult resp = new ExtDirectFormPostResult(false);
      // This plain POST endpoint reports the code under "errorMsg", while the Ext Direct save
      // method below uses the "file" key.
      resp.addError("errorMsg", errorCode);
      return resp;
    }
    // Identity is set only after validation passes, and it overwrites any user id or login bound
    // from the form.
    snapshotRequestDTO.setUserId(getLoggedInUserId());
    snapshotRequestDTO.setLogin(getLoggedInUserLogin());
    LOGGER.info("Creating snapshot [{}] by logged in user email [{}]", snapshotRequestDTO.getName(),
        getLoggedInUserLogin());
    // The response starts as a success and is replaced only if the service throws; the new
    // snapshot id is logged but not returned to the client.
    ExtDirectFormPostResult resp = new ExtDirectFormPostResult(true);
    try {
      Long id = snapshotService.saveSnapshot(snapshotRequestDTO);
      LOGGER.info("Returned snapshot id from service is [{}]", id);
    } catch (SnapshotException e) {
      FieldError fieldError = bindingResult.getFieldError("file");
      String errorCode = "";
      if (null != fieldError) {
        errorCode = fieldError.getCode();
      }
      // A fresh failed result replaces the successful one, and the exception is logged with its
      // stack trace.
      resp = new ExtDirectFormPostResult(false);
      resp.addError("errorMsg", errorCode);
      LOGGER.error("Snapshot save not processed [{}]", e.getMessage(), e);
      return resp;
    }
    LOGGER.info("Snapshot successfully created by user id [{}]", getLoggedInUserLogin());
    return resp;
  }

  /**
   * Method save.
   *
   * @param snapshotRequestDTO
   *          CreateCollaborationThreadPostDTO
   * @param bindingResult
   *          BindingResult
   * @return ExtDirectFormPostResult
   */
  @ExtDirectMethod(ExtDirectMethodType.FORM_POST)
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).CREATE_SNAPSHOT)")
  public ExtDirectFormPostResult save(@Validated CreateCollaborationThreadPostDTO snapshotRequestDTO, BindingResult bindingResult) {

    // Same validate-then-save flow as saveSnapshot, but reached as an Ext Direct form post.
    collaborationFileUploadValidator.validate(snapshotRequestDTO, bindingResult);
    if (bindingResult.hasErrors()) {
      FieldError fieldError = bindingResult.getFieldError("file");
      String errorCode = "";
      if (null != fieldError) {
        errorCode = fieldError.getCode();
      }
      if (snapshotRequestDTO.getFile() != null) {
        LOGGER.warn("Snapshot image upload [{}] failed due to file validation error [{}]", snapshotRequestDTO.getFile()
            .getOriginalFilename(), errorCode);
        LOGGER.warn("Snapshot creation failed by user [{}] for file [{}]", getLoggedInUserLogin(), snapshotRequestDTO.getFile()
            .getOriginalFilename());
      }
      ExtDirectFormPostResult resp = new ExtDirectFormPostResult(false);
      // The code is placed under "file" so the client form can attach it to the file field.
      resp.addError("file", errorCode);
      return resp;
    }
    snapshotRequestDTO.setUserId(getLoggedInUserId());
    snapshotRequestDTO.setLogin(getLoggedInUserLogin());
    LOGGER.info("Creating snapshot [{}] by logged in user email [{}]", snapshotRequestDTO.getName(),
        getLoggedInUserLogin());
    ExtDirectFormPostResult resp = new ExtDirectFormPostResult(true);
    try {
      Long id = snapshotService.saveSnapshot(snapshotRequestDTO);
      LOGGER.info("Returned snapshot id from service is [{}]", id);
    } catch (SnapshotException e) {
      LOGGER.error("Snapshot save not proeccesed [{}]", e);
      // A service failure returns a bare failed result with no error entries.
      resp = new ExtDirectFormPostResult(false);
      return resp;
    }
    LOGGER.info("Snapshot successfully created by user id [{}]", getLoggedInUserLogin());
    return resp;
  }

  /**
   * Method update.
   *
   * @param requestDTO
   *          UpdateSnapshotRequestDTO
   * @param bindingResult
   *          BindingResult
   * @return ExtDirectFormPostResult
   * @throws IOException
   * @throws SnapshotException
   */
  @ExtDirectMethod(ExtDirectMethodType.FORM_POST)
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).UPDATE_SNAPSHOT)")
  public ExtDirectFormPostResult update(@Validated UpdateSnapshotRequestDTO requestDTO, BindingResult bindingResult)
      throws IOException, SnapshotException {
    // Because || short-circuits, the repository is not queried when binding already failed; either
    // case returns a failed result with no messages.
    if (bindingResult.hasErrors() || !canViewSnapshot(snapshotRepository.getOne(requestDTO.getId()))) {
      return new ExtDirectFormPostResult(false);
    }
    LOGGER.info("Updating snapshot [{}] by logged in user email [{}]", requestDTO.getName(), getLoggedInUserLogin());
    // The service's boolean is only logged; the client gets success whenever update returns
    // without throwing, and IOException or SnapshotException propagate.
    ExtDirectFormPostResult resp = new ExtDirectFormPostResult(true);
    requestDTO.setUserId(getLoggedInUserId());
    requestDTO.setLogin(getLoggedInUserLogin());
    boolean flag = snapshotService.update(requestDTO);
    LOGGER.info("Snapshot successfully updated by user id [{}] and result is [{}]", getLoggedInUserLogin(), flag);
    return resp;
  }

  /**
   * Method remove.
   *
   * @param snapshotId
   *          Long
   * @return Map<String, String>
   */
  @ExtDirectMethod
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REMOVE_SNAPSHOT)")
  public Map<String, String> remove(Long snapshotId) {
    Map<String, String> resultMap = new HashMap<String, String>();
    LOGGER.debug("Removing the snapshot id [{}] by user [{}]", snapshotId, getLoggedInUserLogin());
    try {
      // A failed view check is raised as SnapshotException so it goes through the same catch, and
      // the client sees "fail" with the message "Snapshot does not exist".
      if (!canViewSnapshot(snapshotRepository.getOne(snapshotId))) {
        throw new SnapshotException("Snapshot does not exist");
      }
      // Only the snapshot id and the caller's id are filled into the DTO for removal.
      UpdateSnapshotRequestDTO updateSnapshotRequestDTO = new UpdateSnapshotRequestDTO();
      updateSnapshotRequestDTO.setId(snapshotId);
      updateSnapshotRequestDTO.setUserId(getLoggedInUserId());
      boolean flag = snapshotService.remove(updateSnapshotRequestDTO);
      LOGGER.info("Snapshot remove request initiated by user [{}] and result is [{}]", getLoggedInUserLogin(), flag);
      // The service's boolean chooses between the success and failure messages; both use the same
      // "status" and "msg" keys.
      if (flag) {
        resultMap.put("status", "success");
        resultMap.put("msg", "Snapshot removed successfully");
      } else {
        resultMap.put("status", "fail");
        resultMap.put("msg", "Snapshot remove process failed");
      }
    } catch (SnapshotException e) {
      LOGGER.error("Snapshot remove request failed due to [{}]", e);
      resultMap.put("status", "fail");
      // The exception message is sent to the client as the "msg" value.
      resultMap.put("msg", e.getMessage());
    }
    return resultMap;
  }

  /**
   * Method loadForm.
   *
   * @param snapshotId
   *          long
   * @return SnapshotResponseDTO
   * @throws UnAuthorizedOrbitActionException
   */
  @OrbitReadTransaction
  @ExtDirectMethod(ExtDirectMethodType.FORM_LOAD)
  public SnapshotResponseDTO loadForm(@RequestParam("snapshotId") long snapshotId) throws UnAuthorizedOrbitActionException {
    Snapshot snapshot = snapshotRepository.getOne(snapshotId);
    // Unlike remove, a failed view check here is thrown as UnAuthorizedOrbitActionException rather
    // than returned as a status map.
    if (!canViewSnapshot(snapshot)) {
      throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
    }
    SnapshotResponseDTO snapshotResponseDTO = ObjectAdaptorUtils.transformToSnapshotResponse(snapshot);
    try {
      // The removable flag comes from checkExistAnnotations with the snapshot id and false; if
      // that throws, the error is logged and the flag keeps whatever the transform set.
      snapshotResponseDTO.setRemovable(annotationService.checkExistAnnotations(snapshot.getId(), false));
    } catch (AnnotationException e) {
      LOGGER.error("Unable to check annotations exist check due to [{}]", e);
    }
    return snapshotResponseDTO;
  }

  /**
   * Method findUnassignedSnapshotsByThread.
   *
   * @param id
   *          Long
   * @param result
   *          BindingResult
   * @return ExtDirectStoreResult<SnapshotResponseDTO>
   */
  @OrbitReadTransaction
  @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
  public ExtDirectStoreResult<SnapshotResponseDTO> findUnassignedSnapshotsByThread(
      @RequestParam(value = "id", required = true) Long id, BindingResult result) {
    LOGGER.info("Fetching unassigned snapshots by not thread [{}] of user [{}]", id, getLoggedInUserLogin());
    // The repository query is scoped by both the thread id and the caller's id.
    List<Snapshot> snapshots = snapshotRepository.findUnassignedSnapshotsByThread(id, getLoggedInUserId());
    List<SnapshotResponseDTO> snapshotResponseDTOs = snapshots.stream()
        .map(snapshot -> {
          SnapshotResponseDTO snapshotResponseDTO = ObjectAdaptorUtils.transformToSnapshotResponse(snapshot);
          try {
            snapshotResponseDTO.setRemovable(annotationService.checkExistAnnotations(snapshot.getId(), false));
          } catch (AnnotationException e) {
            LOGGER.error("Unable to check annotations exist check due to [{}]", e);
          }
          return snapshotResponseDTO;
        })
        .collect(Collectors.toList());
    // The size-logging call is guarded by isDebugEnabled so it runs only when debug logging is on.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Returning unassigned snapshots by user id [{}] and result size is [{}]", getLoggedInUserLogin(),
          snapshotResponseDTOs.size());
    }
    LOGGER.debug("Snapshots are returned for owner [{}]", getLoggedInUserLogin());
    return new ExtDirectStoreResult<SnapshotResponseDTO>(snapshotResponseDTOs);
  }

  /**
   * Method getSnapshotImageContent.
   *
   * @param snapshotId
   *          Long
   * @return SnapshotResponseDTO
   * @throws SnapshotException
   * @throws UnAuthorizedOrbitActionException
   */
  @ExtDirectMethod
  @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).VIEW_SNAPSHOT)")
  public SnapshotResponseDTO getSnapshotImageContent(Long snapshotId) throws SnapshotException, UnAuthorizedOrbitActionException {
    // The view check runs before any image content is fetched.
    if (!canViewSnapshot(snapshotRepository.getOne(snapshotId))) {
      throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
    }
    // Service exceptions are not caught here and reach the Ext Direct caller.
    return snapshotService.getSnapshotImageContent(snapshotId);
  }
  
  /**
   * statusCode is passed to the service unchanged; as in remove, a failed view check becomes a
   * SnapshotException and a "fail" map carrying its message.
   */
  @ExtDirectMethod
	public Map<String, String> changeStatus(Long snapshotId, int statusCode) {
		boolean b;
		Map<String, String> map = new HashMap<>();
		try {
			if (!canViewSnapshot(snapshotRepository.getOne(snapshotId))) {
				throw new SnapshotException("Snapshot does not exist");
			}
			// The service's boolean is only logged; reaching the next lines without an exception
			// always reports "success".
			b = snapshotService.changeStatus(snapshotId, statusCode, getLoggedInUserId());
			LOGGER.info("Snapshot status change request processed and result is [{}]", b);
		} catch (SnapshotException e) {
			map.put("status", "fail");
			map.put("msg", e.getMessage());
			return map;
		}
		map.put("status", "success");
		map.put("msg", "Snapshot status change request processed");
		LOGGER.info("Snapshot status change request processed by [{}] and snapshot id [{}]", getLoggedInUserLogin(), snapshotId);
		return map;
	}
}
