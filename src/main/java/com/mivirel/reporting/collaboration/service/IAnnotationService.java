/*
 * Declares the annotation operations: saving from a request DTO, listing annotations by a thread
 * id and snapshot id (optionally narrowed to a list of collaborator ids), checking existence and
 * removing by a request DTO. Every method throws the checked AnnotationException, so callers must
 * handle that failure on reads as well as on writes, apart from any false result.
 */
package com.mivirel.reporting.collaboration.service;

import com.mivirel.reporting.collaboration.annotation.Annotation;
import com.mivirel.reporting.collaboration.controller.request.RemoveAnnotationRequestDTO;
import com.mivirel.reporting.collaboration.controller.request.SaveAnnotationRequestDTO;
import com.mivirel.reporting.collaboration.entity.CollaborationSnapshot;
import com.mivirel.reporting.collaboration.exception.AnnotationException;

import java.util.List;

/**
 * Annotation Service to store , remove and get annotations
 */
public interface IAnnotationService {
    Long saveAnnotation(SaveAnnotationRequestDTO saveAnnotationRequestDTO) throws AnnotationException;

    List<Annotation> findAllAnnotationsByThreadIdAndSnapshotId(Long threadId, Long snapshotId) throws AnnotationException;

    List<Annotation> findByCollabShotAndCollabUsers(Long threadId, Long snapshotId, List<Long> collaboratorIds) throws AnnotationException;

    /**
     * Existence check takes one id, and the boolean flag decides how that id is used.
     */
    boolean checkExistAnnotations(Long id,boolean isThreadId) throws AnnotationException;

    /**
     * Takes the snapshot entity itself, unlike checkExistAnnotations, which takes an id plus the
     * isThreadId flag.
     */
    boolean checkExistAnnotationsByCollabShot(CollaborationSnapshot collaborationShot) throws AnnotationException;

    boolean removeAnnotation(RemoveAnnotationRequestDTO removeAnnotationRequestDTO) throws  AnnotationException ;
}
