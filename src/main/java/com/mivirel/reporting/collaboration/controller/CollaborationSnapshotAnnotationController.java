/*
 * Ext Direct endpoints for reading, saving and removing annotations on a snapshot within a
 * collaboration thread. Reads choose between an unfiltered query and a per-collaborator filtered
 * query. Writes first check permission flags from SecurityUtils, then stamp the request DTO with
 * the logged-in user's id and login, then delegate to IAnnotationService. Service and thread
 * exceptions are caught and turned into a status/msg map, or into a response DTO with no
 * annotations set for reads. Of the checked exceptions, only the permission failure is declared to
 * reach the caller.
 */
package com.mivirel.reporting.collaboration.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;

import com.mivirel.reporting.collaboration.annotation.Annotation;
import com.mivirel.reporting.collaboration.controller.request.AnnotationRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.RemoveAnnotationRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.SaveAnnotationRequestDTO;
import com.mivirel.reporting.collaboration.controller.response.SnapshotAnnotationResponseDTO;
import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.collaboration.exception.AnnotationException;
import com.mivirel.reporting.collaboration.exception.CollaborationThreadException;
import com.mivirel.reporting.collaboration.repository.CollaborationThreadRepository;
import com.mivirel.reporting.collaboration.service.IAnnotationService;
import com.mivirel.reporting.collaboration.tx.OrbitReadTransaction;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller("CollaborationSnapshotAnnotationController")
public class CollaborationSnapshotAnnotationController extends AbstractCollaborationBaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(CollaborationSnapshotAnnotationController
            .class);
    @Autowired
    private IAnnotationService annotationService;
    @Autowired
    private CollaborationThreadRepository collaborationThreadRepository;

    /**
     * Returns the annotations of one snapshot in one thread, optionally narrowed to the
     * collaborators listed in the request.
     */
    @OrbitReadTransaction
    @ExtDirectMethod
    public SnapshotAnnotationResponseDTO findAllCollabSnapshotAnnotationsByCollabSnapshotId(
            @Valid AnnotationRequestDTO annotationRequestDTO) {
        SnapshotAnnotationResponseDTO snapshotAnnotationResponseDTO = new SnapshotAnnotationResponseDTO();
        try {
            // Starts as null and is always replaced by one of the two branches below before it is
            // used.
            List<Annotation> annotations = null;
            // CollectionUtils.isEmpty treats a null list and an empty list alike, so either one
            // means "no filter" and fetches every annotation of the thread/snapshot pair.
            if (CollectionUtils.isEmpty(annotationRequestDTO.getFilterCollabUserIds())) {
                annotations = annotationService.findAllAnnotationsByThreadIdAndSnapshotId(
                        annotationRequestDTO.getThreadId(), annotationRequestDTO.getSnapshotId());
            } else {
                // Only annotations by the given collaborator user ids are returned. For example,
                // filter ids [7, 9] leave out annotations by every other collaborator.
                annotations = annotationService.findByCollabShotAndCollabUsers(annotationRequestDTO.getThreadId(),
                        annotationRequestDTO.getSnapshotId(), annotationRequestDTO.getFilterCollabUserIds());
            }
            snapshotAnnotationResponseDTO.setAnnotations(annotations);
            LOGGER.info("Annotations fetched for thread [{}] and snapshot [{}]", annotationRequestDTO.getThreadId(),
                    annotationRequestDTO.getSnapshotId());
        } catch (AnnotationException e) {
            // On failure, setAnnotations is never called, so the caller receives the DTO in its
            // default state rather than an error. The failure shows only in this log.
            LOGGER.error("Annotations fetch failed due to error [{}]", e);
        }
        // Sits outside the try block, so it is logged on both success and failure.
        LOGGER.info("Fetching collaboration snapshot annotations of snapshot [{}]", annotationRequestDTO.getSnapshotId
                ());
        return snapshotAnnotationResponseDTO;
    }

    /**
     * Saves an annotation for the caller. The returned map holds "status" ("success" or "fail")
     * and "msg", plus "annoId" on success only.
     */
    @ExtDirectMethod
    public Map<String, String> saveAnnotation(SaveAnnotationRequestDTO annotationRequestDTO)
            throws UnAuthorizedOrbitActionException {
        // Both permission flags must be true. If either is false, the call ends with
        // UnAuthorizedOrbitActionException before any thread or annotation is touched.
        if (!((boolean) SecurityUtils.getUserPermissions().get(
                "ANNOTATION_OF_SNAPSHOT_ANNOTATION_TOOL")
                && (boolean) SecurityUtils.getUserPermissions().get("ANNOTATION_MANAGEMENT_SNAPSHOT"))) {
            throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        }
        Map<String, String> resultMap = new HashMap<>();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Saving the annotation by login [{}]", this.getLoggedInUserLogin());
            LOGGER.debug("Save annotations for thread id [{}] and snapshot id [{}]", annotationRequestDTO
                    .getThreadId(), annotationRequestDTO.getSnapshotId());
        }
        // Identity comes from the security context and overwrites any user id or login the client
        // put in the DTO, so the service always sees the real caller.
        annotationRequestDTO.setUserId(this.getLoggedInUserId());
        annotationRequestDTO.setLogin(this.getLoggedInUserLogin());
        try {
            CollaborationThread collaborationThread = collaborationThreadRepository.getOne(annotationRequestDTO
                    .getThreadId());
            // A thread that is inactive, or whose status is false, counts as locked. For example,
            // active=true and status=false still fails here. The exception is caught below, and
            // its message becomes "msg".
            if (!collaborationThread.isActive() || !collaborationThread.isStatus()) {
                throw new CollaborationThreadException("Annotation can't be saved, Due to thread locked.", 400);
            }
            // Reached only for an active, open thread. The returned id is the one sent back to the
            // client.
            Long id = annotationService.saveAnnotation(annotationRequestDTO);
            // The map holds strings only, so the id is turned into text by concatenation.
            resultMap.put("annoId", "" + id);
            resultMap.put("status", "success");
            resultMap.put("msg", "Annotation request processed successfully by " + this.getLoggedInUserLogin() + " for " +
                    "snapshot " + annotationRequestDTO.getSnapshotId());
            LOGGER.info("Annotation request processed successfully by [{}] for snapshot [{}]", this
                    .getLoggedInUserLogin(), annotationRequestDTO.getSnapshotId());
        } catch (AnnotationException e) {
            // Service failures give the client only a generic message and no "annoId".
            LOGGER.error("Annotation exception during save annotation {} ", e);
            resultMap.put("status", "fail");
            resultMap.put("msg", "Annotation request failed ");

        } catch (CollaborationThreadException e) {
            LOGGER.error("Annotation exception during save annotation {}", e);
            resultMap.put("status", "fail");
            // String.valueOf turns a null message into the text "null" instead of failing.
            resultMap.put("msg", String.valueOf(e.getMessage()));
        }
        return resultMap;

    }


    /**
     * Removes an annotation. Unlike save, only ANNOTATION_MANAGEMENT_SNAPSHOT is required. The
     * result is a "status"/"msg" map.
     */
    @ExtDirectMethod
    public Map<String, String> remove(RemoveAnnotationRequestDTO removeAnnotationRequestDTO)
            throws UnAuthorizedOrbitActionException {
        if (!((boolean) SecurityUtils.getUserPermissions().get(
                "ANNOTATION_MANAGEMENT_SNAPSHOT"))) {
            throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        }
        Map<String, String> resultMap = new HashMap<>();
        LOGGER.debug("Removing the annotation id [{}] by user [{}]", removeAnnotationRequestDTO.getAnnotationId(),
                this.getLoggedInUserLogin());
        // The service receives the caller's identity from the security context, not values
        // supplied by the client.
        removeAnnotationRequestDTO.setUserId(this.getLoggedInUserId());
        removeAnnotationRequestDTO.setLogin(this.getLoggedInUserLogin());
        try {
            // A false return and an AnnotationException are handled separately below, but both end
            // as status "fail".
            boolean result = annotationService.removeAnnotation(removeAnnotationRequestDTO);
            LOGGER.info("Annotation removed ststus [{}] of id [{}]", result, removeAnnotationRequestDTO
                    .getAnnotationId());
            // A false result without an exception returns early with a fixed message and skips the
            // success log.
            if (!result) {
                resultMap.put("status", "fail");
                resultMap.put("msg", "Annotation remove failed");
                return resultMap;
            }
            LOGGER.info("Annotation [{}] removed successfully by user [{}]", removeAnnotationRequestDTO
                    .getAnnotationId(), this.getLoggedInUserLogin());
            resultMap.put("status", "success");
            resultMap.put("msg", "Annotation removed successfully");
        } catch (AnnotationException e) {
            resultMap.put("status", "fail");
            // Unlike save, the service's own exception message is passed through to the client.
            resultMap.put("msg", e.getMessage());
            LOGGER.error("Annotation removed failed due to [{}]", e);
        }
        return resultMap;
    }
}
