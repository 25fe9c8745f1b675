/*
 * Creates a user as the administrator, which gives it an activation key and leaves it inactive.
 * The test then signs out and follows the activation link through confirmRegistration. The link
 * must come back with the "auth/unauthorised" view and a licence message. The stored user must
 * keep both its inactive flag and its original key.
 */
package com.mivirel.reporting.web.controllers.registration;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.services.UserService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.ui.ExtendedModelMap;

/**
 * A8: the activation link checks the licence of the host before activating; the licence stand-in refuses every
 * licence, so the link shows the refusal and the new user stays inactive with his key.
 */
class RegistrationConfirmJobTest extends OrbitApplicationTest {

    @Autowired
    private RegistrationConfirmController registrationConfirmController;

    @Autowired
    private UserService userService;

    @Autowired
    private UserRepository userRepository;

    @Test
    void activationLinkIsRefusedWithoutALicence() throws Exception {
        signInAs(ADMIN);
        User user = new User();
        user.setLogin("a8-" + System.nanoTime());
        user.setEmail(user.getLogin() + "@example.com");
        User created = userService.saveUser(user);
        // After the sign-out, the confirmation runs as an anonymous visitor who has only the link.
        SecurityContextHolder.clearContext();

        ExtendedModelMap model = new ExtendedModelMap();
        assertThat(registrationConfirmController.confirmRegistration(model, created.getActivationKey(), null,
                new MockHttpServletRequest())).isEqualTo("auth/unauthorised");
        assertThat((String) model.getAttribute("message")).startsWith("License not exist");
        // The user is read back from the repository, so the checks see the stored state rather
        // than the object saveUser returned.
        User stored = userRepository.findById(created.getId()).orElseThrow();
        assertThat(stored.getActivated()).isFalse();
        // An unchanged key means the link was not consumed and still works once activation is
        // allowed.
        assertThat(stored.getActivationKey()).isEqualTo(created.getActivationKey());
    }
}
