/*
 * Exercises token sign-in against the running application by calling TokenAuthController methods
 * directly, each with a fresh BeanPropertyBindingResult and MockHttpServletResponse. A refused
 * sign-in comes back as a TokenAuthErrorResponse body rather than an exception, and a successful
 * one as a TokenAuthResponse, so each call casts the body to the type it expects. The token from a
 * sign-in is then checked against the session store, the token user-details service and the
 * refresh endpoint. The last test feeds an expired token to TokenAuthRequestFilter with mock
 * servlet objects and checks that the filter stops the chain.
 */
package com.mivirel.reporting.security.token.auth;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.domain.session.IUserSessionStoreService;
import com.mivirel.reporting.repositories.AuthorityRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.web.controllers.TestUsers;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.validation.BeanPropertyBindingResult;

/**
 * A1: behind the licence check (POST /rest/secure/api/authenticate itself answers 401 / 600 without a licence),
 * a user exchanges username and password for a token whose session the token filter accepts, and refreshes it.
 */
class TokenLoginJobTest extends OrbitApplicationTest {

    @Autowired
    private TokenAuthController tokenAuthController;

    @Autowired
    private AuthenticationManager authenticationManager;

    @Autowired
    private TokenAuthUserDetailsService tokenAuthUserDetailsService;

    @Autowired
    private IUserSessionStoreService userSessionStoreService;

    @Autowired
    private UserService userService;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private AuthorityRepository authorityRepository;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private JotAuthTokenProvider authTokenProvider;

    @Autowired
    private TokenAuthRequestFilter tokenAuthRequestFilter;

    @Test
    void userSignsInWithPasswordAndGetsATokenForHisSession() throws Exception {
        // First checks the AuthenticationManager bean on its own: ADMIN with the password "admin"
        // must carry ORBIT ADMIN ROLE.
        assertThat(authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(ADMIN, "admin"))
                .getAuthorities()).extracting(GrantedAuthority::getAuthority).contains("ORBIT ADMIN ROLE");

        // A wrong password yields an error body with BAD_CREDENTIALS instead of throwing.
        assertThat(((TokenAuthErrorResponse) authenticate("wrong").getBody()).getError()).isEqualTo("BAD_CREDENTIALS");

        TokenAuthResponse signedIn = (TokenAuthResponse) authenticate("admin").getBody();
        assertThat(signedIn.getUsername()).isEqualTo(ADMIN);
        // The session is looked up by username and token together, and it must keep the role
        // granted at sign-in.
        assertThat(userSessionStoreService.getUserSessionData(ADMIN, signedIn.getToken()).getRoles())
                .contains("ORBIT ADMIN ROLE");
        // Here loadUserByUsername is given the token, not a login, and resolves it to ADMIN.
        assertThat(tokenAuthUserDetailsService.loadUserByUsername(signedIn.getToken()).getUsername()).isEqualTo(ADMIN);

        // The refresh call runs with ADMIN in the security context, and the request carries the
        // earlier token as a Bearer header.
        signInAs(ADMIN);
        MockHttpServletRequest refresh = new MockHttpServletRequest("GET", "/rest/secure/api/refresh-token");
        refresh.addHeader("Authorization", "Bearer " + signedIn.getToken());
        assertThat(((TokenAuthResponse) tokenAuthController.refreshToken(refresh).getBody()).getUsername())
                .isEqualTo(ADMIN);
    }

    /** A user of an authority that has no authentication detail signs in with his own password, and only with it. */
    @Test
    void userOfAnAuthorityWithoutAuthenticationNeedsHisPassword() throws Exception {
        // Signs in as ADMIN only to create and save the user. The context is cleared before the
        // sign-in checks, so those run without it.
        signInAs(ADMIN);
        User user = TestUsers.activeUser(userService, userRepository, "a1");
        Authority authority = new Authority();
        // The authority gets a name and a key but no AuthorityDetail, which is the case this test
        // covers.
        authority.setName("Authority " + user.getLogin());
        authority.setAuthKey(user.getLogin());
        user.setAuthority(authorityRepository.save(authority));
        // The password is set after activeUser creates the user, so the test knows the plain
        // password it signs in with.
        user.setPassword(passwordEncoder.encode("s3cret"));
        userRepository.save(user);
        SecurityContextHolder.clearContext();

        assertThat(((TokenAuthErrorResponse) authenticate(user.getLogin(), "wrong").getBody()).getError())
                .isEqualTo("BAD_CREDENTIALS");
        assertThat(((TokenAuthResponse) authenticate(user.getLogin(), "s3cret").getBody()).getUsername())
                .isEqualTo(user.getLogin());
    }

    @Test
    void aRequestWithAnExpiredTokenIsSentToTheEntryPoint() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/rest/secure/api/refresh-token");
        // The mock request does not derive its servlet path from the URI, so the path is set
        // explicitly here.
        request.setServletPath("/rest/secure/api/refresh-token");
        request.addHeader("Authorization", "Bearer "
                + authTokenProvider.generateToken(ADMIN, new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000)));
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();

        tokenAuthRequestFilter.doFilter(request, response, chain);

        // MockFilterChain records a request only when doFilter reaches it, so null means the
        // filter stopped the chain.
        assertThat(chain.getRequest()).isNull();
        assertThat(response.getRedirectedUrl()).endsWith("/error?access-denied=true");
    }

    /**
     * Signs in as ADMIN with the given password.
     */
    private ResponseEntity<?> authenticate(String password) throws Exception {
        return authenticate(ADMIN, password);
    }

    private ResponseEntity<?> authenticate(String username, String password) throws Exception {
        TokenAuthRequest request = new TokenAuthRequest();
        request.setUsername(username);
        request.setPassword(password);
        // The binding result starts with no errors, so only the credentials decide the outcome.
        return tokenAuthController.authenticate(request, new BeanPropertyBindingResult(request, "request"),
                new MockHttpServletResponse());
    }
}
