package com.mivirel.reporting.event.audit.build.translator.util;

import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.MenuItem;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.event.EventBuilder;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares before and after sets of roles, users, groups or menu items by id and appends one audit
 * builder per removed or added entry. Nothing here catches exceptions, so a null set or null id
 * reaches the caller, and builders already added stay in the list.
 */
public class SecurityAssociationAuditUtil {
    /**
     * The leading bracket closes the one opened before the name, giving messages such as "Role
     * [name] assigned to <targetEntityType> [objectName]".
     */
    private static final String ASSIGNED_TO = "] assigned to ";
    private static final String UNASSIGNED_FROM = "] unassigned from ";
    private static final Logger logger = LoggerFactory.getLogger(SecurityAssociationAuditUtil.class);

    private SecurityAssociationAuditUtil() {
    }

    /**
     * Gets the difference between the roles in beforeRoles and afterRoles and
     * populate the builders
     *
     * @param objectId
     *            Audit builders are generated for this object id
     * @param objectName
     *            This name will be used to populate audit builders
     * @param beforeRoles
     *            Roles before the update
     * @param afterRoles
     *            Roles after the update
     * @param actionType
     * @param targetEntityType
     * @param builders
     *            The audit builder objects will be added to this list
     */
    public static void populateRoleAssociationAuditBuilders(Long objectId, String objectName,
            Set<Role> beforeRoles, Set<Role> afterRoles, AuditActionType actionType, String targetEntityType,
            List<EventBuilder<?>> builders) {
        // Roles that are removed
        Set<Role> unAssignedRoles = getDifferenceOfRoles(afterRoles, beforeRoles);
        // The arguments above are swapped on purpose: the difference of (after, before) is what
        // only the before set holds. Removals are appended before additions, so UNASSIGN builders
        // always come ahead of ASSIGN ones.
        for (Role unAssignedRole : unAssignedRoles) {
            logger.info("Role taken off [{}] from [{}]", unAssignedRole.getName(), objectName);
            builders.add(new AuditEventBuilder(actionType,
                    AuditChangeType.UNASSIGN, objectId, objectName,
                    "Role [" + unAssignedRole.getName() + UNASSIGNED_FROM + targetEntityType + " ["
                            + objectName + "]"));
        }
        // Roles that are added
        Set<Role> assignedRoles = getDifferenceOfRoles(beforeRoles, afterRoles);
        for (Role assignedRole : assignedRoles) {
            logger.info("Role added [{}] to [{}]", assignedRole.getName(), objectName);
            builders.add(new AuditEventBuilder(actionType,
                    AuditChangeType.ASSIGN, objectId, objectName,
                    "Role [" + assignedRole.getName() + ASSIGNED_TO + targetEntityType + " ["
                            + objectName + "]"));
        }
    }

    /**
     * Returns the roles in toRoles list that are not there in fromRoles list
     *
     * @param fromRoles
     * @param toRoles
     * @return the roles only present in toRoles
     */
    private static Set<Role> getDifferenceOfRoles(Set<Role> fromRoles, Set<Role> toRoles) {
        // Membership is decided by id alone, not by equals, so two distinct objects with the same
        // id count as one entry. Example: from ids {1, 2} and to ids {2, 3} returns the entry with
        // id 3. Every to-entry scans the whole from set, so the cost grows with the product of the
        // two sizes.
        Set<Role> roles = new HashSet<Role>();
        for (Role afterRole : toRoles) {
            boolean roleExists = false;
            for (Role beforeRole : fromRoles) {
                if (beforeRole.getId().equals(afterRole.getId())) {
                    roleExists = true;
                    break;
                }
            }
            if (!roleExists) {
                // The result is a HashSet, so builders within one change type follow hash order,
                // not input order.
                roles.add(afterRole);
            }
        }
        return roles;
    }

    /**
     * Gets the difference between the users in fromUsers and toUsers list and
     * populate the builders
     *
     * @param objectId
     *            Audit builders are generated for this object id
     * @param objectName
     *            This name will be used to populate audit builders
     * @param beforeUsers
     *            Users before the update
     * @param afterUsers
     *            Users after the update
     * @param actionType
     * @param targetEntityType
     * @param builders
     *            The audit builder objects will be added to this list
     */
    public static void populateUserAssociationAuditBuilders(Long objectId, String objectName, Set<User> beforeUsers,
            Set<User> afterUsers, AuditActionType actionType, String targetEntityType, List<EventBuilder<?>> builders) {
        // Users that are removed
        Set<User> unAssignedUsers = getDifferenceOfUsers(afterUsers, beforeUsers);
        // As with roles, the difference of (after, before) gives the removed users. Users are
        // labelled by login rather than name.
        for (User unAssignedUser : unAssignedUsers) {
            logger.info("User taken off [{}] from [{}]", unAssignedUser.getLogin(), objectName);
            builders.add(new AuditEventBuilder(actionType,
                    AuditChangeType.UNASSIGN, objectId, objectName,
                    "User [" + unAssignedUser.getLogin() + UNASSIGNED_FROM + targetEntityType + " ["
                            + objectName + "]"));
        }
        // Users that are added
        Set<User> assignedUsers = getDifferenceOfUsers(beforeUsers, afterUsers);
        for (User assignedUser : assignedUsers) {
            logger.info("User added [{}] to [{}]", assignedUser.getLogin(), objectName);
            builders.add(new AuditEventBuilder(actionType,
                    AuditChangeType.ASSIGN, objectId, objectName,
                    "User [" + assignedUser.getLogin() + ASSIGNED_TO + targetEntityType + " ["
                            + objectName + "]"));
        }
    }

    /**
     * Returns the users in toUsers list that are not there in fromUsers list
     *
     * @param fromUsers
     * @param toUsers
     * @return the users only present in toUsers
     */
    private static Set<User> getDifferenceOfUsers(Set<User> fromUsers, Set<User> toUsers) {
        // Same id-based difference as for roles, applied to users, with the same ordering and
        // null-id behaviour.
        Set<User> users = new HashSet<User>();
        for (User afterUser : toUsers) {
            boolean userExists = false;
            for (User beforeUser : fromUsers) {
                if (beforeUser.getId().equals(afterUser.getId())) {
                    userExists = true;
                    break;
                }
            }
            if (!userExists) {
                users.add(afterUser);
            }
        }
        return users;
    }

    /**
     * Gets the difference between the groups in fromGroups and toGroups list and
     * populate the builders
     *
     * @param objectId
     *            Audit builders are generated for this object id
     * @param objectName
     *            This name will be used to populate audit builders
     * @param beforeGroups
     *            Groups before the update
     * @param afterGroups
     *            Groups after the update
     * @param actionType
     * @param targetEntityType
     * @param builders
     *            The audit builder objects will be added to this list
     */
    public static void populateGroupAssociationAuditBuilders(Long objectId, String objectName,
            Set<Group> beforeGroups, Set<Group> afterGroups, AuditActionType actionType, String targetEntityType,
            List<EventBuilder<?>> builders) {
        // Groups that are removed
        Set<Group> unAssignedGroups = getDifferenceOfGroups(afterGroups, beforeGroups);
        // Removed groups are audited before added ones, matching the role and user methods.
        for (Group unAssignedGroup : unAssignedGroups) {
            logger.info("Group taken off [{}] from [{}]", unAssignedGroup.getName(), objectName);
            builders.add(new AuditEventBuilder(actionType,
                    AuditChangeType.UNASSIGN, objectId, objectName,
                    "Group [" + unAssignedGroup.getName() + UNASSIGNED_FROM + targetEntityType + " ["
                            + objectName + "]"));
        }
        // Groups that are added
        Set<Group> assignedGroups = getDifferenceOfGroups(beforeGroups, afterGroups);
        for (Group assignedGroup : assignedGroups) {
            logger.info("Group added [{}] to [{}]", assignedGroup.getName(), objectName);
            builders.add(new AuditEventBuilder(actionType,
                    AuditChangeType.ASSIGN, objectId, objectName,
                    "Group [" + assignedGroup.getName() + ASSIGNED_TO + targetEntityType + " ["
                            + objectName + "]"));
        }
    }

    /**
     * Returns the groups in toGroups list that are not there in fromGroups list
     *
     * @param fromGroups
     * @param toGroups
     * @return the groups only present in toGroups
     */
    private static Set<Group> getDifferenceOfGroups(Set<Group> fromGroups, Set<Group> toGroups) {
        // Same id-based difference as for roles, applied to groups.
        Set<Group> groups = new HashSet<Group>();
        for (Group afterGroup : toGroups) {
            boolean groupExists = false;
            for (Group beforeGroup : fromGroups) {
                if (beforeGroup.getId().equals(afterGroup.getId())) {
                    groupExists = true;
                    break;
                }
            }
            if (!groupExists) {
                groups.add(afterGroup);
            }
        }
        return groups;
    }

    /**
     * Gets the difference between the two lists of menu items and populate the
     * builders
     *
     * @param role
     *            Audit builders are generated for this role object
     * @param beforeMenuItems
     *            Menu items before the update
     * @param afterMenuItems
     *            Menu items after the update
     * @param allMenuItems
     *            Will have all the menu items (with Id and Name)
     * @param actionType
     * @param targetEntityType
     * @param builders
     *            The audit builder objects will be added to this list
     */
    public static void populatePermissionAssociationAuditBuilders(Role role, Set<MenuItem> beforeMenuItems,
            Set<MenuItem> afterMenuItems, List<MenuItem> allMenuItems, AuditActionType actionType, String targetEntityType,
            List<EventBuilder<?>> builders) {
        // The role must not be null; its id and name label every builder made here.
        Long objectId = role.getId();
        String objectName = role.getName();
        // Removed permissions keep the name held by the before item. Only added ones are looked up
        // in allMenuItems.
        Set<MenuItem> unAssignedMenuItems = getDifferenceOfMenuItems(afterMenuItems, beforeMenuItems);
        for (MenuItem unAssignedMenuItem : unAssignedMenuItems) {
            logger.info("Permission taken off [{}] from [{}]", unAssignedMenuItem.getName(), objectName);
            builders.add(new AuditEventBuilder(actionType,
                    AuditChangeType.UNASSIGN, objectId, objectName,
                    "Permission [" + unAssignedMenuItem.getName() + UNASSIGNED_FROM + targetEntityType + " ["
                            + objectName + "]"));
        }
        // Incoming menu items may lack the name, so it is taken from the
        // matching item in allMenuItems
        Set<MenuItem> assignedMenuItems = getDifferenceOfMenuItems(beforeMenuItems, afterMenuItems);
        for (MenuItem assignedMenuItem : assignedMenuItems) {
            // Reassigning the loop variable changes only the local reference, not the set. When no
            // id matches, the incoming item is used as is, so a missing name shows as "Permission
            // [null] ...".
            assignedMenuItem = getMatchingItem(assignedMenuItem, allMenuItems);
            logger.info("Permission added [{}] to [{}]", assignedMenuItem.getName(), objectName);
            builders.add(new AuditEventBuilder(actionType,
                    AuditChangeType.ASSIGN, objectId, objectName,
                    "Permission [" + assignedMenuItem.getName() + ASSIGNED_TO + targetEntityType + " ["
                            + objectName + "]"));
        }
    }

    /**
     * Returns the menu item from allMenuItems list which has same id of the
     * assignedMenuItem
     *
     * @param assignedMenuItem
     * @param allMenuItems
     * @return the matching menu item, or assignedMenuItem if none matches
     */
    private static MenuItem getMatchingItem(final MenuItem assignedMenuItem, List<MenuItem> allMenuItems) {
        // The first entry with an equal id wins. A null id on the incoming item or on a scanned
        // entry throws here.
        for (MenuItem menuItem : allMenuItems) {
            if (menuItem.getId().equals(assignedMenuItem.getId())) {
                return menuItem;
            }
        }
        return assignedMenuItem;
    }

    /**
     * Returns the menu items in toMenuItems list that are not there in
     * fromMenuItems list
     *
     * @param fromMenuItems
     * @param toMenuItems
     * @return the menu items only present in toMenuItems
     */
    private static Set<MenuItem> getDifferenceOfMenuItems(Set<MenuItem> fromMenuItems, Set<MenuItem> toMenuItems) {
        Set<MenuItem> menuItems = new HashSet<MenuItem>();
        for (MenuItem afterMenuItem : toMenuItems) {
            boolean menuItemExists = false;
            for (MenuItem beforeMenuItem : fromMenuItems) {
                // Uses the same id-only comparison as the other differences, so before and after
                // menu items need not be the same objects.
                if (beforeMenuItem.getId().equals(afterMenuItem.getId())) {
                    menuItemExists = true;
                    break;
                }
            }
            if (!menuItemExists) {
                menuItems.add(afterMenuItem);
            }
        }
        return menuItems;
    }
}
