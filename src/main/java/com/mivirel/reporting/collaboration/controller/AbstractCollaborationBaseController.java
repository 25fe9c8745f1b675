package com.mivirel.reporting.collaboration.controller;

import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.web.controllers.AbstractController;

public abstract class AbstractCollaborationBaseController extends AbstractController {

    public Long getLoggedInUserId() {
        return SecurityUtils.loggedInUser().getId();
    }

    public String getLoggedInUserLogin() {
        return SecurityUtils.loggedInUser().getLogin();
    }
}
