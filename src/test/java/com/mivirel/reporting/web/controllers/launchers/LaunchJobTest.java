/*
 * Checks two ways a host opens Orbit: PublicLaunchController.launch for an anonymous visitor, and
 * EmbededPrivateController.getPage for a Salesforce tab. As the administrator, the test first
 * makes sure a user "anonymous" exists in tenant "orbit". It then saves a SALESFORCE authority
 * with a client id and a redirect URL. Finally it clears the security context, so launch starts
 * with no one signed in.
 */
package com.mivirel.reporting.web.controllers.launchers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.SalesForceAuthDefinition;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.AuthorityRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.web.controllers.EmbededPrivateController;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.ui.ExtendedModelMap;

/**
 * A4, local parts: the public portal of tenant "orbit" signs its anonymous user in and shows home; a Salesforce
 * web tab is sent on to Salesforce's OAuth page with the tab's parameters as state (the ERP launches need the ERP).
 */
class LaunchJobTest extends OrbitApplicationTest {

    @Autowired
    private PublicLaunchController publicLaunchController;

    @Autowired
    private EmbededPrivateController embededPrivateController;

    @Autowired
    private UserService userService;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private AuthorityRepository authorityRepository;

    @Test
    void hostApplicationsLaunchOrbit() throws Exception {
        signInAs(ADMIN);
        // The user is created only when missing, because a stored "anonymous" user remains from
        // earlier runs and a second one with that login would be a duplicate.
        if (userService.findUserByLoginAndTenant("anonymous", "orbit") == null) {
            User anonymous = new User();
            anonymous.setLogin("anonymous");
            anonymous.setEmail("anonymous@example.com");
            userService.saveUser(anonymous);
        }
        // The authority and its detail share one nanoTime-based name and key, so each run saves a
        // new authority.
        Authority salesforce = new Authority();
        salesforce.setName("a4-" + System.nanoTime());
        salesforce.setAuthKey(salesforce.getName());
        AuthorityDetail detail = new AuthorityDetail();
        detail.setAuthType("SALESFORCE");
        detail.setName(salesforce.getName());
        detail.setAuthKey(salesforce.getName());
        SalesForceAuthDefinition definition = new SalesForceAuthDefinition();
        definition.setClientId("a4-client");
        definition.setRedirectUrl("https://orbit.example.com/web/public/salesforce");
        detail.setAuthorityDefinition(definition);
        salesforce.setAuthentication(detail);
        authorityRepository.save(salesforce);
        // With the context cleared, the later getCurrentLogin check can only see "anonymous" if
        // launch itself signed that user in.
        SecurityContextHolder.clearContext();

        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/public");
        request.setServerName("orbit.example.com");
        ExtendedModelMap model = new ExtendedModelMap();
        assertThat(publicLaunchController.launch(request, new MockHttpServletResponse(), Locale.US, model))
                .isEqualTo("home");
        assertThat(model).containsKey("serverTime");
        assertThat(SecurityUtils.getCurrentLogin()).isEqualTo("anonymous");

        // With no session id and no parameters, getPage returns the login view.
        assertThat(embededPrivateController.getPage(null, Map.of()).getViewName()).isEqualTo("auth/login");
        // The parameters besides sfdc_session_id end up URL-encoded in state: "reportId=7" becomes
        // "reportId%3D7".
        assertThat(embededPrivateController.getPage("sf-1", Map.of("sfdc_session_id", "sf-1", "reportId", "7"))
                .getViewName()).startsWith("redirect:https://login.salesforce.com/services/oauth2/authorize?")
                .contains("&state=reportId%3D7");
    }
}
