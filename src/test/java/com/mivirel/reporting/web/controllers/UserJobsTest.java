/*
 * Walks one user through UserController as the administrator. The user is created via UserService
 * and must show up in getAll. assignGroupsAndRoles gives it a role, createOrUpdate deactivates it,
 * resetPassword sets a new password, and deleteUser removes it. Where it can, each step is checked
 * against the repository or the service rather than against what the controller returned.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.services.UserService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.validation.BeanPropertyBindingResult;

/**
 * B1: the administrator lists users, gives a user a role, deactivates him, resets his password and
 * deletes him through UserController. (Creating or activating a user checks the licence's user limit,
 * which needs a licence; the user is made through UserService, as saveUser does behind that check.)
 */
class UserJobsTest extends OrbitApplicationTest {

    @Autowired
    private UserController userController;

    @Autowired
    private UserService userService;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private RoleRepository roleRepository;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Test
    void administratorManagesAUser() throws Exception {
        signInAs(ADMIN);
        User user = new User();
        user.setLogin("b1-" + System.nanoTime());
        user.setFirstName("Bea");
        user.setLastName("One");
        user.setEmail("bea@example.com");
        Long id = userService.saveUser(user).getId();

        assertThat(userController.getAll().getRecords()).extracting(User::getLogin).contains(user.getLogin());

        // findByName must find this role; otherwise the role set built below would hold null.
        Role admin = roleRepository.findByName("ORBIT ADMIN ROLE");
        // Only the id, roles and groups are set on change. The assertion after it shows the user's
        // roles become exactly the one given.
        User change = new User();
        change.setId(id);
        change.setRoles(new HashSet<>(Set.of(admin)));
        change.setGroups(new HashSet<>());
        assertThat(userController.assignGroupsAndRoles(List.of(change))).isEqualTo("success");
        assertThat(userService.getRolesByUserId(id)).extracting(Role::getName).containsExactly("ORBIT ADMIN ROLE");

        // The whole stored user is loaded and only the flag is changed, so createOrUpdate gets
        // every other field as stored.
        User deactivate = userRepository.findById(id).get();
        deactivate.setActivated(false);
        assertThat(userController.createOrUpdate(List.of(deactivate), new MockHttpServletRequest()).getRecords())
                .extracting(User::getActivated).containsExactly(false);

        User reset = new User();
        reset.setId(id);
        // The plain generated password stays on reset, so the encoder below can compare it with
        // the hash that was stored.
        reset.setPassword(userController.generateSystemPassword());
        ExtDirectFormPostResult result = userController.resetPassword(reset,
                new BeanPropertyBindingResult(reset, "user"), new MockHttpServletRequest());
        // The result map reports the user's id under "UserId".
        assertThat(result.getResult()).containsEntry("UserId", id);
        assertThat(passwordEncoder.matches(reset.getPassword(), userRepository.findById(id).get().getPassword()))
                .isTrue();

        userController.deleteUser(id);
        // findById is empty only once the row is gone, so this proves deleteUser removed the user
        // and did not just deactivate it.
        assertThat(userRepository.findById(id)).isEmpty();
    }
}
