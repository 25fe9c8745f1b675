/*
 * Runs the forgotten password flow without a signed-in user. Only the test user is created as
 * ADMIN; the security context is then cleared before each anonymous step. A mismatched e-mail is
 * refused first. The matching e-mail then creates an access token, which is found by the user's id
 * and followed as the reset link. The test then checks the new password hash and that the token
 * has been removed.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.AccessTokenRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.services.UserService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * A7: an anonymous user of tenant "orbit" asks for a reset link (e-mailed by SendEmailJob) and follows it; the
 * password is replaced by a generated one and the link is used up.
 */
class ForgotPasswordJobTest extends OrbitApplicationTest {

    @Autowired
    private UserController userController;

    @Autowired
    private UserService userService;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private AccessTokenRepository accessTokenRepository;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Test
    void userResetsAForgottenPasswordThroughTheEmailedLink() throws Exception {
        signInAs(ADMIN);
        // The a7 argument is passed to TestUsers.activeUser as it stands; the returned user
        // supplies the login, e-mail and generated password used below.
        User user = TestUsers.activeUser(userService, userRepository, "a7");
        // Clearing the context makes the reset request anonymous.
        SecurityContextHolder.clearContext();
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setServerName("orbit.example.com");

        // A login with an e-mail that does not match answers USER_NOT_FOUND.
        assertThat(userController.forgotPassword(user.getLogin(), "other@example.com", "fpwd", null, request))
                .isEqualTo("USER_NOT_FOUND");
        // A null answer means the request was accepted and a token was stored for the user.
        assertThat(userController.forgotPassword(user.getLogin(), user.getEmail(), "fpwd", null, request)).isNull();
        // The token is picked out by the user's id, since other users' tokens may share the
        // repository.
        AccessToken token = accessTokenRepository.findAll().stream()
                .filter(t -> t.getUser().getId().equals(user.getId())).findFirst().orElseThrow();

        SecurityContextHolder.clearContext();
        // Following the link anonymously leads to the confirmation view.
        assertThat(userController.processResetPassword(token.getToken(), request))
                .isEqualTo("auth/passwordResetConfirm");
        User reset = userRepository.findOneByLoginIgnoreCase(user.getLogin());
        // The earlier generated password must no longer match the stored hash, while the newly
        // generated one must.
        assertThat(passwordEncoder.matches(user.getGeneratedPassword(), reset.getPassword())).isFalse();
        assertThat(passwordEncoder.matches(reset.getGeneratedPassword(), reset.getPassword())).isTrue();
        // The token is gone after use, so the link cannot be followed a second time.
        assertThat(accessTokenRepository.findByToken(token.getToken())).isNull();
    }
}
