/*
 * Issues a token for a fresh active user and records it in the user session store. It then checks
 * that logging out stops TokenAuthRequestFilter from letting that token through, whether the
 * logout goes through LogoutController and UserController or through TokenAuthController's API.
 * passesTokenFilter runs the filter against a mock chain and reports whether the chain was called.
 * request builds a POST carrying the Bearer header, which the filter and both logout paths
 * receive.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.session.IUserSessionStoreService;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.token.auth.JotAuthTokenProvider;
import com.mivirel.reporting.security.token.auth.TokenAuthController;
import com.mivirel.reporting.security.token.auth.TokenAuthRequestFilter;
import com.mivirel.reporting.services.UserService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A3: a signed-in user keeps his session alive, then logs out; his token no longer passes the token filter.
 */
class LogoutJobTest extends OrbitApplicationTest {

    @Autowired
    private LogoutController logoutController;

    @Autowired
    private UserController userController;

    @Autowired
    private JotAuthTokenProvider authTokenProvider;

    @Autowired
    private IUserSessionStoreService userSessionStoreService;

    @Autowired
    private TokenAuthRequestFilter tokenAuthRequestFilter;

    @Autowired
    private TokenAuthController tokenAuthController;

    @Autowired
    private UserService userService;

    @Autowired
    private UserRepository userRepository;

    @Test
    void userLogsOutAndHisTokenIsRefusedAfterwards() throws Exception {
        signInAs(ADMIN);
        String login = TestUsers.activeUser(userService, userRepository, "a3").getLogin();
        String token = authTokenProvider.generateToken(login, null);
        // The token is saved in the session store before the first filter check, so a later
        // refusal can be tied to logout and not to a session that never existed.
        userSessionStoreService.saveUserSession(login, token);
        assertThat(passesTokenFilter(token)).isTrue();

        // Switches the security context to the new user, so the principal read below is that
        // user's and not the admin's.
        signInAs(login);
        MockHttpServletRequest request = request("/web/secure/applogout", token);
        // The session is captured now because, once it is invalidated, request.getSession() would
        // create a new one and isInvalid could not be checked.
        MockHttpSession session = (MockHttpSession) request.getSession();
        // retainSession is called before logout and must still succeed for this request.
        assertThat(userController.retainSession(request)).isTrue();
        UserDetails user = (UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        assertThat(logoutController.logoutPage(request, user)).containsEntry("message", "Successfully logged out");
        // Invalidates the HTTP session. The check reads the session object captured above, since
        // the request would now hand out a new one.
        userController.sessionInvalidate(request);
        assertThat(session.isInvalid()).isTrue();

        // Clears the user's authentication so that the filter decides on the token alone.
        SecurityContextHolder.clearContext();
        assertThat(passesTokenFilter(token)).isFalse();
    }

    /** A3: the session data kept for a token is no longer given out once its user has logged out. */
    @Test
    void sessionDataIsGoneAfterLogout() throws Exception {
        signInAs(ADMIN);
        String login = TestUsers.activeUser(userService, userRepository, "a3").getLogin();
        String token = authTokenProvider.generateToken(login, null);
        userSessionStoreService.saveUserSession(login, token);
        // Session data for this login and token exists before logout, so the null check below
        // shows that logoutPage removed it.
        assertThat(userSessionStoreService.getUserSessionData(login, token)).isNotNull();

        signInAs(login);
        UserDetails user = (UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        assertThat(logoutController.logoutPage(request("/web/secure/applogout", token), user))
                .containsEntry("message", "Successfully logged out");
        assertThat(userSessionStoreService.getUserSessionData(login, token)).isNull();
    }

    /** A3: a user who logs out through the token API can no longer use his token either. */
    @Test
    void userLogsOutThroughTheTokenApiAndHisTokenIsRefusedAfterwards() throws Exception {
        signInAs(ADMIN);
        String login = TestUsers.activeUser(userService, userRepository, "a3").getLogin();
        String token = authTokenProvider.generateToken(login, null);
        userSessionStoreService.saveUserSession(login, token);
        assertThat(passesTokenFilter(token)).isTrue();

        // TokenAuthController.logout is called directly with the token header, and the test
        // expects the body text Loggedout.
        assertThat(tokenAuthController.logout(request("/rest/secure/api/logout", token), new MockHttpServletResponse())
                .getBody()).isEqualTo("Loggedout");
        assertThat(passesTokenFilter(token)).isFalse();
    }

    /**
     * A MockFilterChain that was passed on remembers the request, so a non-null getRequest means
     * the filter let the token through. A refused token leaves it null.
     */
    private boolean passesTokenFilter(String token) throws Exception {
        MockFilterChain chain = new MockFilterChain();
        MockHttpServletResponse response = new MockHttpServletResponse();
        tokenAuthRequestFilter.doFilter(request("/router", token), response, chain);
        // Clears any authentication the filter set, so each check starts from an empty context.
        SecurityContextHolder.clearContext();
        return chain.getRequest() != null;
    }

    private static MockHttpServletRequest request(String path, String token) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
        // The servlet path is set as well as the URI because MockHttpServletRequest otherwise
        // leaves it empty.
        request.setServletPath(path);
        request.addHeader("Authorization", "Bearer " + token);
        return request;
    }
}
