package com.mivirel.reporting.security.token.auth;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.session.IUserSessionStoreService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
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

    @Test
    void userSignsInWithPasswordAndGetsATokenForHisSession() throws Exception {
        assertThat(authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(ADMIN, "admin"))
                .getAuthorities()).extracting(GrantedAuthority::getAuthority).contains("ORBIT ADMIN ROLE");

        assertThat(((TokenAuthErrorResponse) authenticate("wrong").getBody()).getError()).isEqualTo("BAD_CREDENTIALS");

        TokenAuthResponse signedIn = (TokenAuthResponse) authenticate("admin").getBody();
        assertThat(signedIn.getUsername()).isEqualTo(ADMIN);
        assertThat(userSessionStoreService.getUserSessionData(ADMIN, signedIn.getToken()).getRoles())
                .contains("ORBIT ADMIN ROLE");
        assertThat(tokenAuthUserDetailsService.loadUserByUsername(signedIn.getToken()).getUsername()).isEqualTo(ADMIN);

        signInAs(ADMIN);
        MockHttpServletRequest refresh = new MockHttpServletRequest("GET", "/rest/secure/api/refresh-token");
        refresh.addHeader("Authorization", "Bearer " + signedIn.getToken());
        assertThat(((TokenAuthResponse) tokenAuthController.refreshToken(refresh).getBody()).getUsername())
                .isEqualTo(ADMIN);
    }

    private ResponseEntity<?> authenticate(String password) throws Exception {
        TokenAuthRequest request = new TokenAuthRequest();
        request.setUsername(ADMIN);
        request.setPassword(password);
        return tokenAuthController.authenticate(request, new BeanPropertyBindingResult(request, "request"),
                new MockHttpServletResponse());
    }
}
