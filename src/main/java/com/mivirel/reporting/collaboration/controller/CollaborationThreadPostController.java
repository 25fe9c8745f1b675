/*
 * Serves the collaboration thread post actions: adding message or reply posts, uploading documents
 * through an Ext Direct form post or a plain HTTP POST, downloading snapshot or document bytes,
 * listing a thread's posts, and loading a snapshot thumbnail. All three write methods first stamp
 * the logged-in user's id and login onto the incoming DTO. They then pass it to the post service's
 * savePost with author type USER. A CollaborationThreadException from the service becomes a failed
 * ExtDirectFormPostResult carrying the exception code under "post". Read methods first check the
 * caller's rights through the base-class helpers isThreadCollaborator or canViewSnapshot. Only
 * then do they read the entity data.
 */
package com.mivirel.reporting.collaboration.controller;


import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;

import com.mivirel.reporting.collaboration.controller.request.CreateCollaborationThreadPostDTO;
import com.mivirel.reporting.collaboration.controller.request.GetCollaborationThreadPostDTO;
import com.mivirel.reporting.collaboration.controller.response.CollaborationThreadPostResponseDTO;
import com.mivirel.reporting.collaboration.entity.CollaborationThreadPost;
import com.mivirel.reporting.collaboration.entity.Snapshot;
import com.mivirel.reporting.collaboration.enums.CollaborationThreadPostAuthorTypes;
import com.mivirel.reporting.collaboration.enums.CollaborationThreadPostTypes;
import com.mivirel.reporting.collaboration.enums.UploadPostTypeEnum;
import com.mivirel.reporting.collaboration.exception.CollaborationException;
import com.mivirel.reporting.collaboration.exception.CollaborationThreadException;
import com.mivirel.reporting.collaboration.exception.CollaborationUserException;
import com.mivirel.reporting.collaboration.repository.CollaborationThreadPostRepository;
import com.mivirel.reporting.collaboration.repository.SnapshotRepository;
import com.mivirel.reporting.collaboration.service.ICollaborationThreadPostService;
import com.mivirel.reporting.collaboration.tx.OrbitReadTransaction;
import com.mivirel.reporting.collaboration.validator.CollaborationFileUploadValidator;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;
import com.mivirel.reporting.web.exception.UnauthorisedFileDownloadException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileCopyUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Collaboration Thread post controller class
 */
@Controller("CollaborationThreadPostController")
public class CollaborationThreadPostController extends AbstractCollaborationBaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CollaborationThreadPostController.class);

    /**
     * Checks the upload DTO and writes its errors into the same BindingResult that Spring binding
     * filled. Both addFilePost variants run it after the user fields are set.
     */
    @Autowired
    private CollaborationFileUploadValidator collaborationFileUploadValidator;

    @Autowired
    private CollaborationThreadPostRepository collaborationThreadPostRepository;

    @Autowired
    private ICollaborationThreadPostService collaborationThreadPostService;

    @Autowired
    private SnapshotRepository snapshotRepository;

    /**
     * Add new post to an ongoing collaboration thread
     *
     * @param collaborationThreadPostDTO
     * @param result
     * @return
     * @throws CollaborationException
     * @throws CollaborationUserException
     */
    @ExtDirectMethod(ExtDirectMethodType.FORM_POST)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).ADD_THREAD_POST)")
    public ExtDirectFormPostResult addThreadPost(CreateCollaborationThreadPostDTO collaborationThreadPostDTO, BindingResult result) throws CollaborationException, CollaborationUserException, CollaborationThreadException {
        // Starts from the binding result, so a request with binding errors skips the save and
        // returns this result unchanged.
        ExtDirectFormPostResult resp = new ExtDirectFormPostResult(result);
        if (!result.hasErrors()) {
            LOGGER.debug("Saving the collaboration thread post for user email [{}]", getLoggedInUserLogin());
            // always set user id and login
            collaborationThreadPostDTO.setUserId(getLoggedInUserId());
            collaborationThreadPostDTO.setLogin(getLoggedInUserLogin());
            // A post is a MESSAGE unless its parent post id is non-null and positive. For example,
            // a parentPostId of null or 0 stays MESSAGE, while 42 makes it a REPLY.
            CollaborationThreadPostTypes collaborationThreadPostTypes = CollaborationThreadPostTypes.MESSAGE;

            if (collaborationThreadPostDTO.getParentPostId() != null && collaborationThreadPostDTO.getParentPostId() > 0) {
                collaborationThreadPostTypes = CollaborationThreadPostTypes.REPLY;
            }

            try {
                // The returned id is only logged. The client receives a bare success result, with
                // no id.
                Long postId = collaborationThreadPostService.savePost(collaborationThreadPostDTO, null, CollaborationThreadPostAuthorTypes.USER,
                        collaborationThreadPostTypes);
                LOGGER.info("Post save processed and saved id [{}] by user [{}]", postId, getLoggedInUserLogin());
                resp = new ExtDirectFormPostResult(true);
            } catch (CollaborationThreadException e) {
                LOGGER.error("Thread exception during post persist [{}]", e);
                resp = new ExtDirectFormPostResult(false);
                resp.setSuccess(false);
                resp.addError("post", String.valueOf(e.getCode()));
                resp.addResultProperty("errormsg", "Thread is locked.");
            }
            // Runs after both the success branch and the caught-exception branch.
            LOGGER.info("Collaboration thread post created by user email [{}]", getLoggedInUserLogin());
        }

        return resp;
    }

    /**
     * Upload file to collaboration thread
     *
     * @param threadPostDTO
     * @param bindingResult
     * @return the ExtDirectFormPostResult
     */
    @ExtDirectMethod(ExtDirectMethodType.FORM_POST)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).ATTACH_DOCUMENT)")
	public ExtDirectFormPostResult addFilePost(
			@Validated CreateCollaborationThreadPostDTO threadPostDTO,
			BindingResult bindingResult) {
		// Ext Direct form-post upload of a document. Login and user id are set before the
		// validator runs, and they are also the values later saved.
		ExtDirectFormPostResult resp = null;
		threadPostDTO.setLogin(getLoggedInUserLogin());
		threadPostDTO.setUserId(getLoggedInUserId());
		collaborationFileUploadValidator.validate(threadPostDTO, bindingResult);

		// The errors may come from @Validated binding or from the upload validator. Only the
		// "file" field's error code is returned. If every error sits on other fields, the response
		// carries an empty code.
		if (bindingResult.hasErrors()) {
			FieldError fieldError = bindingResult.getFieldError("file");
			String errorCode = "";
			if (null != fieldError) {
				errorCode = fieldError.getCode();
			}
			// The file may be absent when validation fails, so its name is logged only when it is
			// present.
			if (threadPostDTO.getFile() != null) {
				LOGGER.warn("Thread file upload [{}] failed due to file validation error [{}]",
								threadPostDTO.getFile().getOriginalFilename(),
								errorCode);
				LOGGER.warn("Thread file upload failed by user [{}] for file [{}]", getLoggedInUserLogin(),
						threadPostDTO.getFile().getOriginalFilename());
			}
			resp = new ExtDirectFormPostResult(false);
			resp.addError("file", errorCode);
			return resp;
		}

		// The result is preset to success, so only a caught service exception turns it into a
		// failure.
		resp = new ExtDirectFormPostResult(true);
		try {
			Long postId = collaborationThreadPostService.savePost(threadPostDTO, null, CollaborationThreadPostAuthorTypes.USER,
					CollaborationThreadPostTypes.DOCUMENT);
			LOGGER.info("Post save processed and saved id [{}] by user [{}]", postId, getLoggedInUserLogin());
			LOGGER.info("Document processed for thread with id [{}] and document name is [{}]",
					postId, threadPostDTO.getFile().getOriginalFilename());
		} catch (CollaborationThreadException e) {
			LOGGER.error("Thread exception during post persist [{}]", e);
			resp = new ExtDirectFormPostResult(false);
			resp.setSuccess(false);
			resp.addError("post", String.valueOf(e.getCode()));
		}

        return resp;
    }

    /**
     * Upload file to collaboration thread through a plain HTTP post
     *
     * @param threadPostDTO
     * @param bindingResult
     * @param response
     * @return
     */
    @PostMapping("/web/secure/addFilePost")
    @ResponseBody
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).ATTACH_DOCUMENT)")
    public ExtDirectFormPostResult addFilePost(@ModelAttribute @Validated CreateCollaborationThreadPostDTO threadPostDTO, BindingResult bindingResult, HttpServletResponse response) {
        // Plain HTTP twin of the Ext Direct addFilePost. It follows the same steps and has the
        // same error mapping. @ResponseBody writes the returned result as the response body.
        ExtDirectFormPostResult resp = null;
        threadPostDTO.setLogin(getLoggedInUserLogin());
        threadPostDTO.setUserId(getLoggedInUserId());
        collaborationFileUploadValidator.validate(threadPostDTO, bindingResult);
        // The early-return rule matches the Ext Direct variant: it sends back a failure with only
        // the "file" field's error code.
        if (bindingResult.hasErrors()) {
            FieldError fieldError = bindingResult.getFieldError("file");
            String errorCode = "";
            if (null != fieldError) {
                errorCode = fieldError.getCode();
            }

            if (threadPostDTO.getFile() != null) {
                LOGGER.warn("Thread file upload [{}] failed due to file validation error [{}]", threadPostDTO.getFile().getOriginalFilename(), errorCode);
                LOGGER.warn("Thread file upload failed by user [{}] for file [{}]", getLoggedInUserLogin(), threadPostDTO.getFile().getOriginalFilename());
            }
            resp = new ExtDirectFormPostResult(false);
            resp.addError("file", errorCode);
            return resp;
        }

        // This is the success path. It is reached only when neither binding nor the upload
        // validator reported an error.
        resp = new ExtDirectFormPostResult(true);
        try {
            Long postId = collaborationThreadPostService.savePost(threadPostDTO, null, CollaborationThreadPostAuthorTypes.USER, CollaborationThreadPostTypes.DOCUMENT);
            LOGGER.info("Post save processed and saved id [{}] by user [{}]", postId, getLoggedInUserLogin());
            LOGGER.info("Document processed for thread with id [{}] and document name is [{}]", postId, threadPostDTO.getFile().getOriginalFilename());
        } catch (CollaborationThreadException e) {
            LOGGER.error("Thread exception during post persist [{}]", e);
            resp = new ExtDirectFormPostResult(false);
            resp.setSuccess(false);
            resp.addError("post", String.valueOf(e.getCode()));
        }
        return resp;
    }

    /**
     * Download the snapshot or thread document as file
     *
     * @param id
     * @param type
     * @param response
     * @throws UnauthorisedFileDownloadException
     */
    @SuppressWarnings("unchecked")
    @GetMapping(value = "/web/secure/collab/docs", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public void downloadThreadDocs(@RequestParam(value = "id", required = true) Long id, @RequestParam(value = "type", required = true) String type, HttpServletResponse response) throws UnauthorisedFileDownloadException {
        // data and name stay null when type is blank or matches neither the SNAPSHOT nor the
        // DOCUMENT value. The code below then still writes a zero-length response.
        byte[] data = null;
        String name = null;
        // A blank type is only logged. Control still falls through to the response-writing steps.
        if (StringUtils.isBlank(type)) {
            LOGGER.error("Invalid thread doc type. Download process failed");
        } else if (type.equalsIgnoreCase(UploadPostTypeEnum.SNAPSHOT.value())) {
            // A snapshot download requires canViewSnapshot to pass. Otherwise
            // UnauthorisedFileDownloadException is thrown before any header is written.
            Snapshot snapshot = snapshotRepository.getOne(id);
            if (!canViewSnapshot(snapshot)) {
                throw new UnauthorisedFileDownloadException("UnauthorisedFileDownloadException");
            }
            data = snapshot.getSnapshotImage();
            Map<String, Object> map = snapshot.getImageProperties();
            // The file name comes from the snapshot's image properties map. A blank or missing
            // name falls back to "file.png".
            name = (String) map.get("name");
            if (StringUtils.isBlank(name)) {
                name = "file.png";
            }
        } else if (type.equalsIgnoreCase(UploadPostTypeEnum.DOCUMENT.value())) {
            // A document download requires that the caller be a collaborator on the thread that
            // owns the post.
            CollaborationThreadPost collaborationThreadPost = collaborationThreadPostRepository.getOne(id);
            if (!isThreadCollaborator(collaborationThreadPost.getCollaborationThread().getId())) {
                throw new UnauthorisedFileDownloadException("UnauthorisedFileDownloadException");
            }
            data = collaborationThreadPost.getAttachment();
            name = collaborationThreadPost.getAttachmentName();
        }

        // Clears any headers and buffered content already on the response before the download
        // headers are set.
        response.reset();
        // The content type is guessed from the file name's extension, for example "file.png" gives
        // "image/png". A null name falls back to application/octet-stream.
        response.setContentType(null != name ? URLConnection.guessContentTypeFromName(name) : MediaType.APPLICATION_OCTET_STREAM_VALUE);
        // The length is 0 when no bytes were found, which matches the empty stream written below.
        response.setContentLength(null != data ? data.length : 0);

        response.setHeader("Content-Disposition", "attachment;filename=\"" + name + "\"");
        // no document found: send an empty body matching the zero content length
        try (InputStream inputStream = new ByteArrayInputStream(null != data ? data : new byte[0])) {
            FileCopyUtils.copy(inputStream, response.getOutputStream());
            // The values are packed into an Object[] for the varargs SLF4J call. The type is
            // upper-cased only for the log line.
            Object[] paramArray = {type.toUpperCase(), id, getLoggedInUserLogin(), name};
            LOGGER.info("Collaboration thread document type [{}] of id [{}] downloaded by [{}] and file name is [{}]", paramArray);
        } catch (IOException e) {
            // An IO failure is logged and not rethrown, so by then the headers may already have
            // been sent.
            LOGGER.error("IO Error while thread documents download", e);
        }
    }

    /**
     * To find list of post of the provided search result of the thread id
     *
     * @param threadId
     * @param storeReadRequest
     * @param request
     * @return the result map
     */
    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public Map<String, Object> getThreadPosts(Long threadId, ExtDirectStoreReadRequest storeReadRequest, HttpServletRequest request) {
        // The method returns an empty map, without a "records" key, when the caller is not a
        // collaborator. The exception thrown below is caught within this same method.
        LOGGER.info("Fetching collaboration thread post of user [{}]", getLoggedInUserLogin());
        Map<String, Object> map = new HashMap<>();
        try {
            if (!isThreadCollaborator(threadId)) {
                throw new CollaborationThreadException("Collaboration user does not exist");
            }
            // The offset text must parse as an integer. A NumberFormatException from parseInt is
            // not caught here.
            String offset = getTimeOffset(request);
            GetCollaborationThreadPostDTO collaborationThreadPostDTO = new GetCollaborationThreadPostDTO();
            collaborationThreadPostDTO.setOffset(Integer.parseInt(offset));
            collaborationThreadPostDTO.setThreadId(threadId);
            collaborationThreadPostDTO.setUserId(getLoggedInUserId());
            collaborationThreadPostDTO.setLogin(getLoggedInUserLogin());

            List<CollaborationThreadPostResponseDTO> threadPostResponseDTOs = collaborationThreadPostService.findThreadPostsByThreadId(collaborationThreadPostDTO);
            // The posts are exposed under "records" for the Ext Direct store reader.
            map.put("records", threadPostResponseDTOs);
            // These values are packed into an Object[] for the varargs SLF4J call. The size is the
            // number of posts returned.
            Object[] params = {threadId, threadPostResponseDTOs.size(), getLoggedInUserLogin()};
            LOGGER.info("Returning thread posts by thread id [{}] and posts result size is [{}] by user email [{}]", params);
        } catch (CollaborationThreadException e) {
            LOGGER.error("Thread exception raised while fetching thread posts [{}]", e);
        }
        return map;
    }

    /**
     * Builds a thumbnail DTO only for posts whose attributes map has a SNAPSHOT entry. Any other
     * post gets back an empty DTO. The caller must be a collaborator on the post's thread, or
     * UnAuthorizedOrbitActionException is thrown.
     */
    @OrbitReadTransaction
    @ExtDirectMethod
	public CollaborationThreadPostResponseDTO loadThumbnail(Long threadPostId) throws UnAuthorizedOrbitActionException {
		CollaborationThreadPostResponseDTO collaborationThreadPostResponseDTO = new CollaborationThreadPostResponseDTO();
		CollaborationThreadPost collaborationThreadPost = collaborationThreadPostRepository.getOne(threadPostId);
		if (!isThreadCollaborator(collaborationThreadPost.getCollaborationThread().getId())) {
			throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
		}
		/* TODO : for other post types (apart from snapshot post) attributeData must be set */
		if (collaborationThreadPost.getAttributes().containsKey(CollaborationThreadPostTypes.SNAPSHOT)) {
			// The SNAPSHOT attribute value is used as the snapshot id for the lookup.
			Snapshot snapshot = snapshotRepository.getOne(collaborationThreadPost.getAttributes()
					.get(CollaborationThreadPostTypes.SNAPSHOT));
			// The thumbnail bytes are Base64-encoded into text for the client. For example, bytes
			// 0x01 0x02 0x03 become "AQID".
			String imageBase64String = org.apache.commons.codec.binary.StringUtils.newStringUtf8(Base64.encodeBase64(snapshot.getSnapshotThumbnailImage()));
			LOGGER.debug("Snapshot image properties of Snapshot [{}] are [{}]", snapshot.getName(),
					snapshot.getImageProperties());
			collaborationThreadPostResponseDTO.setAttributeProps(snapshot.getImageProperties());
			collaborationThreadPostResponseDTO.setAttributeData(imageBase64String);
			// The snapshot id is set as both the attribute id and the snapshot id.
			collaborationThreadPostResponseDTO.setAttributeId(snapshot.getId());
			collaborationThreadPostResponseDTO.setSnapshotId(snapshot.getId());
			collaborationThreadPostResponseDTO.setAttributeType(CollaborationThreadPostTypes.SNAPSHOT);
			// active and status are copied from the snapshot itself, not from the post.
			collaborationThreadPostResponseDTO.setActive(snapshot.isActive());
			collaborationThreadPostResponseDTO.setStatus(snapshot.isStatus());
		} else {
			LOGGER.info("Provided id value is not belongs to snapshot post id [{}]", threadPostId);
		}
		return collaborationThreadPostResponseDTO;
	}
}
