package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.services.UserService;

/**
 * Makes an active local user of the signed-in user's tenant, as an administrator does (UserService.saveUser, then
 * activation); its generated password is the one to sign in with.
 */
public final class TestUsers {

    private TestUsers() {
    }

    public static User activeUser(UserService userService, UserRepository userRepository, String prefix)
            throws Exception {
        User user = new User();
        user.setLogin(prefix + "-" + System.nanoTime());
        user.setFirstName("Test");
        user.setLastName(prefix);
        user.setEmail(user.getLogin() + "@example.com");
        User saved = userService.saveUser(user);
        saved.setActivated(true);
        return userRepository.save(saved);
    }
}
