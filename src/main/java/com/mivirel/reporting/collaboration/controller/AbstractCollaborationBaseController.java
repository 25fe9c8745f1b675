package com.mivirel.reporting.collaboration.controller;

import com.mivirel.reporting.collaboration.entity.Snapshot;
import com.mivirel.reporting.collaboration.repository.CollaborationUserRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.web.controllers.AbstractController;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractCollaborationBaseController extends AbstractController {

    @Autowired
    private CollaborationUserRepository collaborationUserRepository;

    public Long getLoggedInUserId() {
        return SecurityUtils.loggedInUser().getId();
    }

    public String getLoggedInUserLogin() {
        return SecurityUtils.loggedInUser().getLogin();
    }

    /**
     * Whether the logged-in user is a collaborator of the thread
     */
    protected boolean isThreadCollaborator(Long threadId) {
        return collaborationUserRepository.findByCollaborationThreadIdAndUserId(threadId, getLoggedInUserId()) != null;
    }

    /**
     * Whether the logged-in user owns the snapshot or collaborates on a thread it is attached to
     */
    protected boolean canViewSnapshot(Snapshot snapshot) {
        return snapshot.getOwner().getId().equals(getLoggedInUserId()) || snapshot.getCollaborationSnapshots().stream()
                .anyMatch(collabShot -> isThreadCollaborator(collabShot.getCollaborationThread().getId()));
    }
}
