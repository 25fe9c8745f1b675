package com.mivirel.reporting.collaboration.service;

import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.collaboration.exception.CollaborationException;

/**
 * Works on an already loaded CollaborationThread entity rather than a request DTO; users come as a
 * plain id array.
 */
public interface ICollaborationCommonService {
    /**
     * validate and add collaboration users
     * @param collabThreadStack
     * @param userIds
     */
    void addCollabUsers(CollaborationThread collabThreadStack, Long[] userIds) throws CollaborationException;
}
