/*
 * Exercises role and menu administration through RoleController and MenuController, reading
 * results back through SecurityService and the repositories. Each test signs in as the
 * administrator and builds names from System.nanoTime, so repeated runs do not collide with
 * earlier data. Roles are saved through the controller, and their generated id is read from the
 * result map. Users are attached by sending a Role that carries only the id and the member sets.
 * Menu rights are read back by walking the tree the controller returns for a role and collecting
 * the keys marked checked.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.MenuNode;
import com.mivirel.reporting.dto.RoleEntityDTO;
import com.mivirel.reporting.repositories.MenuItemRepository;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.services.SecurityService;
import com.mivirel.reporting.services.UserService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BeanPropertyBindingResult;

/**
 * B4: the administrator creates a role, gives it a user, maps a menu to it in place of the Home page
 * a new role starts with, then takes the user off and deletes the role (RoleController,
 * MenuController); and adds a menu item to the menu tree and deletes it.
 */
class RoleJobsTest extends OrbitApplicationTest {

    @Autowired
    private RoleController roleController;

    @Autowired
    private MenuController menuController;

    @Autowired
    private SecurityService securityService;

    @Autowired
    private UserService userService;

    @Autowired
    private RoleRepository roleRepository;

    @Autowired
    private MenuItemRepository menuItemRepository;

    @Test
    void administratorManagesARoleAndItsPermissions() throws Exception {
        signInAs(ADMIN);
        String name = "b4-" + System.nanoTime();
        Long id = savedRole(name);
        assertThat(roleController.getAll().getRecords()).extracting(RoleEntityDTO::getName).contains(name);

        User user = savedUser(name, "Rob");
        // Only the id and the member sets are filled; the same object is sent again later with an
        // empty user set to take the user off.
        Role members = new Role();
        members.setId(id);
        members.setUsers(new HashSet<>(Set.of(user)));
        members.setGroups(new HashSet<>());
        assertThat(roleController.assignUsersAndGroups(List.of(members))).isEqualTo("success");
        // The role's users must be exactly the one saved, found by login, which here is the role
        // name.
        assertThat(securityService.getUsersByRoleId(id)).extracting(User::getLogin).containsExactly(name);

        // A new role starts with only HOME checked.
        assertThat(checked(id)).containsExactly("HOME");
        MenuNode reports = reportsMenu();
        // Mapping only the REPORTS node replaces HOME, so afterwards REPORTS is the one checked
        // key.
        assertThat(menuController.saveMappedMenus(id.toString(), List.of(reports))).isEqualTo("success");
        assertThat(checked(id)).containsExactly("REPORTS");

        // The user is taken off before the role is deleted; the delete call gets the role as
        // loaded from the repository.
        members.setUsers(new HashSet<>());
        roleController.assignUsersAndGroups(List.of(members));
        roleController.delete(List.of(roleRepository.findById(id).get()));
        assertThat(roleRepository.findById(id)).isEmpty();

        MenuNode item = new MenuNode();
        // The id -1 is sent for an item not yet saved, as the other menu tests also do for a new
        // item.
        item.setId("-1");
        item.setName(name);
        item.setText("Test page");
        item.setXtype("panel");
        item.setParentId(reports.getId());
        menuController.createOrUpdate(List.of(item));
        // The saved item is found among its parent's children by menu key, which is the name in
        // upper case; get() fails the test if it is missing.
        MenuNode saved = menuController.getAllMenus(reports.getId()).getRecords().stream()
                .filter(n -> name.toUpperCase().equals(n.getMenuKey())).findFirst().get();
        // A panel item comes back with item type PAGE.
        assertThat(saved.getItemType()).isEqualTo("PAGE");
        menuController.deleteMenu(List.of(saved));
        // findOneByMenuKey returns null, not an empty Optional, once the item is gone.
        assertThat(menuItemRepository.findOneByMenuKey(name.toUpperCase())).isNull();
    }

    @Test
    void assignsTheUsersOfSavedRolesWhenTheListHoldsAnUnsavedRole() throws Exception {
        signInAs(ADMIN);
        String name = "b4u-" + System.nanoTime();
        Long id = savedRole(name);
        User user = savedUser(name, "Ann");
        Role unsaved = new Role();
        unsaved.setName(name + " new");
        unsaved.setUsers(new HashSet<>());
        unsaved.setGroups(new HashSet<>());
        Role members = new Role();
        members.setId(id);
        members.setUsers(new HashSet<>(Set.of(user)));
        members.setGroups(new HashSet<>());

        // The list puts an unsaved role, one with no id, before the saved one; the call must still
        // answer success and the saved role must still get its user.
        assertThat(roleController.assignUsersAndGroups(List.of(unsaved, members))).isEqualTo("success");
        assertThat(securityService.getUsersByRoleId(id)).extracting(User::getLogin).containsExactly(name);
    }

    /** B4: a menu item the tree sends without an id is added under its parent. */
    @Test
    void addsAMenuItemSentWithoutAnId() throws Exception {
        signInAs(ADMIN);
        String name = "b4-page-" + System.nanoTime();
        MenuNode reports = reportsMenu();
        MenuNode item = new MenuNode();
        item.setName(name);
        item.setText("Test page");
        item.setXtype("panel");
        item.setParentId(reports.getId());
        menuController.createOrUpdate(List.of(item));
        MenuNode saved = menuController.getAllMenus(reports.getId()).getRecords().stream()
                .filter(n -> name.toUpperCase().equals(n.getMenuKey())).findFirst().get();
        // Deleted again to leave the tree as it was; the findFirst().get() above already fails the
        // test if the item was not added.
        menuController.deleteMenu(List.of(saved));
    }

    /** B4: a new menu item sent without a parent id is saved and returned with its generated id. */
    @Test
    void addsANewMenuItemSentWithoutAParentId() throws Exception {
        signInAs(ADMIN);
        String name = "b4-top-" + System.nanoTime();
        MenuNode item = new MenuNode();
        item.setId("-1");
        item.setName(name);
        item.setText("Top page");
        item.setXtype("panel");
        // createOrUpdate returns the saved records; the first one must carry the id the repository
        // generated, compared as a string.
        MenuNode saved = menuController.createOrUpdate(List.of(item)).getRecords().iterator().next();
        assertThat(saved.getId()).isEqualTo("" + menuItemRepository.findOneByMenuKey(name.toUpperCase()).getId());
        menuController.deleteMenu(List.of(saved));
    }

    private Long savedRole(String name) throws Exception {
        Role role = new Role();
        role.setName(name);
        // saveRole returns a result map whose RoleId entry holds the new role's id as a Long.
        return (Long) roleController.saveRole(role, new BeanPropertyBindingResult(role, "role")).getResult()
                .get("RoleId");
    }

    private User savedUser(String login, String firstName) throws Exception {
        User user = new User();
        user.setLogin(login);
        user.setFirstName(firstName);
        user.setEmail(firstName.toLowerCase() + "@example.com");
        return userService.saveUser(user);
    }

    /** The REPORTS node under the root of the menu tree. */
    private MenuNode reportsMenu() {
        // The first record is taken as the root of the tree; REPORTS is looked for among its
        // direct children only, and get() throws if it is absent.
        MenuNode root = menuController.getAllMenus(null).getRecords().iterator().next();
        return (MenuNode) root.getChildren().stream().filter(n -> "REPORTS".equals(((MenuNode) n).getMenuKey()))
                .findFirst().get();
    }

    /** The menu keys of the tree nodes shown checked for the role. */
    private List<String> checked(Long roleId) {
        List<String> keys = new ArrayList<>();
        collectChecked(menuController.getAllModulesByRoleId(roleId.toString()).getRecords(), keys);
        return keys;
    }

    /**
     * Walks the tree depth first, parent before children, adding each key whose checked flag is
     * exactly TRUE. A null flag counts as unchecked, and a node with null children ends the
     * descent there.
     */
    private static void collectChecked(Iterable<? extends INode> nodes, List<String> keys) {
        for (INode node : nodes) {
            MenuNode menu = (MenuNode) node;
            if (Boolean.TRUE.equals(menu.getChecked())) {
                keys.add(menu.getMenuKey());
            }
            if (menu.getChildren() != null) {
                collectChecked(menu.getChildren(), keys);
            }
        }
    }
}
