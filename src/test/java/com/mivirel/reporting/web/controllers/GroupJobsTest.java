/*
 * Drives GroupController as the administrator from start to finish. A user is created through
 * UserService, and a group is saved and then renamed by id. The group is linked to that user and
 * to a seeded role, looked up through filtered reads, and finally deleted from a JSON payload.
 * Every step after the first depends on the id returned by the first saveGroup call. Several
 * checks read back through SecurityService, UserService and GroupRepository and not only through
 * the controller.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.GroupRepository;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.services.SecurityService;
import com.mivirel.reporting.services.UserService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.filter.NumericFilter;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BeanPropertyBindingResult;

/**
 * B3: the administrator creates a group, renames it and gives it a user and a role through
 * GroupController; the group is then found by the user and by the role. Deleted as the client sends it
 * ([{id}]), the group is gone, with its links.
 */
class GroupJobsTest extends OrbitApplicationTest {

    @Autowired
    private GroupController groupController;

    @Autowired
    private SecurityService securityService;

    @Autowired
    private UserService userService;

    @Autowired
    private RoleRepository roleRepository;

    @Autowired
    private GroupRepository groupRepository;

    @Autowired
    private ObjectMapper objectMapper;

    @Test
    void administratorManagesAGroup() throws Exception {
        signInAs(ADMIN);
        // The nanoTime suffix keeps the login and the group name unique across runs on the same
        // database.
        String name = "b3-" + System.nanoTime();
        User user = new User();
        user.setLogin(name);
        user.setFirstName("Gus");
        user.setEmail("gus@example.com");
        // The value saveUser returns is kept because its id is needed for the filters and for the
        // final group lookup.
        user = userService.saveUser(user);
        Group group = new Group();
        group.setName(name);
        // The new group's id comes back in the form result map under GroupId. A ClassCastException
        // here means the key holds something other than a Long.
        Long id = (Long) groupController.saveGroup(group, new BeanPropertyBindingResult(group, "group"))
                .getResult().get("GroupId");

        // A fresh object with only id, name and description set stands for an edit sent from the
        // client. The rename is then checked through getAll.
        Group rename = new Group();
        rename.setId(id);
        rename.setName(name + "-renamed");
        rename.setDescription("Analysts");
        groupController.saveGroup(rename, new BeanPropertyBindingResult(rename, "group"));
        assertThat(groupController.getAll().getRecords()).extracting(Group::getName).contains(name + "-renamed");

        Role role = roleRepository.findByName("ORBIT USER ROLE");
        Group members = new Group();
        members.setId(id);
        // Mutable HashSet copies are passed, not the immutable sets that Set.of returns.
        members.setUsers(new HashSet<>(Set.of(user)));
        members.setRoles(new HashSet<>(Set.of(role)));
        assertThat(groupController.assignUsersAndRoles(List.of(members))).isEqualTo("success");

        // getGroups with a NumericFilter on userId returns the groups of that user; the same
        // helper with roleId searches by role instead.
        assertThat(groupController.getGroups(filter("userId", user.getId())).getRecords()).extracting(Group::getId)
                .contains(id);
        assertThat(groupController.getGroups(filter("roleId", role.getId())).getRecords()).extracting(Group::getId)
                .contains(id);
        // containsExactly shows that the new user is the group's only member at this point.
        assertThat(securityService.getUsersByGroupId(id)).extracting(User::getLogin).containsExactly(name);

        // Sending the group again with an empty user set leaves it with no users, so assignment
        // replaces the set and does not add to it.
        members.setUsers(new HashSet<>());
        groupController.assignUsersAndRoles(List.of(members));
        assertThat(securityService.getUsersByGroupId(id)).isEmpty();

        // The user is linked again before the delete, so that the last check proves deleting the
        // group also removes the user's group links.
        members.setUsers(new HashSet<>(Set.of(user)));
        groupController.assignUsersAndRoles(List.of(members));
        // The payload is read through the ObjectMapper, so the group arrives the way the client
        // sends it, with only the id field set.
        groupController.delete(objectMapper.readValue("[{\"id\": " + id + "}]", new TypeReference<List<Group>>() {}));
        assertThat(groupRepository.findById(id)).isEmpty();
        assertThat(userService.getGroupsByUserId(user.getId())).isEmpty();
    }

    /**
     * Builds a read request with a single NumericFilter on the named field and value, passing null
     * for the constructor's last two arguments.
     */
    private static ExtDirectStoreReadRequest filter(String field, Long value) {
        ExtDirectStoreReadRequest request = new ExtDirectStoreReadRequest();
        request.setFilters(List.of(new NumericFilter(field, value, null, null)));
        return request;
    }
}
