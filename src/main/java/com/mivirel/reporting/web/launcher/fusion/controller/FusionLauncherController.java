/*
 * Handles the launch request from the Fusion side by turning the request host into a tenant name
 * and asking IFusionUserDetailsService to verify and, if needed, provision the user. On success it
 * opens a session and redirects to the secure home page. Each outcome is audited through the
 * inherited auditEventRegister: a SUCCESS event on the normal path, and a FAILED event before each
 * exception. A failure ends in an IllegalStateException, not a redirect.
 */
package com.mivirel.reporting.web.launcher.fusion.controller;

import com.mivirel.reporting.dto.UserDTO;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.AuthnticationContextTranslator;
import com.mivirel.reporting.security.token.auth.TokenAuthController;
import com.mivirel.reporting.services.IUserService;
import com.mivirel.reporting.web.controllers.AbstractController;
import com.mivirel.reporting.web.launcher.fusion.exception.FusionUserDetailsServiceException;
import com.mivirel.reporting.web.launcher.fusion.service.IFusionUserDetailsService;
import com.mivirel.reporting.web.session.UserSessionContext;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class FusionLauncherController extends AbstractController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenAuthController.class);

    @Autowired
    private IFusionUserDetailsService fusionUserDetailsService;

    @Autowired
    private IUserService userService;

    @GetMapping("/web/public/fusion/launcher")
    public ModelAndView launch(HttpServletRequest request, HttpServletResponse response, @RequestParam Map<String, String> requestParams) {

        // The redirect target is fixed and is reached only after the session context has been
        // initialized, because both failure paths throw.
        ModelAndView mv = new ModelAndView("redirect:/web/secure/home");

        LOGGER.info("Orbit launch request recieved from Fusion with request params : {}", requestParams.keySet());

        boolean initialized = false;

        // The first dot-separated label of the host name becomes the tenant short name. A host
        // with labels a, b and c gives a. A host name with no dot yields a one-element array and
        // so a null domain.
        String[] urlSplit = request.getServerName().split("\\.");
        String domain = (urlSplit != null && urlSplit.length > 1) ? urlSplit[0] : null;

        LOGGER.debug("Identifying domain name in fusion launcher = [{}]", domain);

        try {
            // A missing parameter comes back from the map as null and is passed on unchanged to
            // the service.
            String token = requestParams.get("jwtparam");
            String username = requestParams.get("username");

            initialized = fusionUserDetailsService.initializeFusionSession(domain, token, username);

            if (!initialized) {
                EventContext context = new AuthnticationContextTranslator(AuditActionType.EBS_AUTHENTICATION, AuditChangeType.FAILED, username, "Fusion user does not exist").getContext();

                AuditEventBuilder builder = new AuditEventBuilder(context);
                auditEventRegister.register(builder);

                LOGGER.info("Fusion user not found in system {}", username);
                // This IllegalStateException is not caught below, since the catch handles only
                // FusionUserDetailsServiceException, so it leaves the method after exactly one
                // FAILED audit event.
                throw new IllegalStateException("Exception: User not found... : " + username);
            }

            UserDTO user = userService.findUserByLogin(username);
            UserSessionContext userSessionContext = UserSessionContext.EBS;

            initializeUserSessionContext(response, userSessionContext, user.getLogin(), user.getLangKey());

            EventContext context = new AuthnticationContextTranslator(AuditActionType.EBS_AUTHENTICATION, AuditChangeType.SUCCESS, user.getLogin(), "Fusion user authentication successful").getContext();

            AuditEventBuilder builder = new AuditEventBuilder(context);
            auditEventRegister.register(builder);

        } catch (FusionUserDetailsServiceException e) {
            LOGGER.error("Fusion user service exception raised", e);

            // The username is read from the map again because the local variable is scoped to the
            // try block.
            EventContext context = new AuthnticationContextTranslator(AuditActionType.EBS_AUTHENTICATION, AuditChangeType.FAILED, requestParams.get("username"), "Fusion user service failure").getContext();

            AuditEventBuilder builder = new AuditEventBuilder(context);
            auditEventRegister.register(builder);

            throw new IllegalStateException("Fusion user service failure", e);
        }

        return mv;
    }


}
