package com.mivirel.reporting.services;

import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.MenuItem;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.MenuNode;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.GroupAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.RoleAuditTranslator;
import com.mivirel.reporting.repositories.GroupRepository;
import com.mivirel.reporting.repositories.MenuItemRepository;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.services.exceptions.LicenseUserCountExceededException;
import com.mivirel.reporting.web.util.LicenseDataHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a transaction, so entities loaded with getOne and their collections
 * can still be read until the method returns. Methods marked readOnly override this for reads.
 */
@Service
@Transactional
public class SecurityService {

	@Autowired
    private RoleRepository roleRepository;
	
	@Autowired
	private UserRepository userRepository;

	@Autowired
	private GroupRepository groupRepository;	
	
	@Autowired
	private MenuItemRepository menuItemRepository;
	@Autowired
	private EventRegister<AuditEvent> auditEventRegister;
	
	private static String PAGE_MENU_TYPE = "PAGE";
	private static String PERMISSION_MENU_TYPE = "PERMISSION";
	
	// For roles view	
	
	/**
	 * @return a list of all roles
	 */
	@Transactional(readOnly = true)
	public List<Role> getAllRoles() {
		return roleRepository.findAll();
	}

	/**
	 * @param roleId the id of the role
	 * @return a list of users mapped to the role with given id.
	 */
	@Transactional(readOnly = true)
	public List<User> getUsersByRoleId(Long roleId) {
		// getOne returns a lazy reference. An unknown id is not reported here but when the role is
		// first read on the next lines.
		Role role  = roleRepository.getOne(roleId);

		List<User> users = new ArrayList<>(); 
		
		// The role's set is copied into a new list inside the transaction, so the caller gets a
		// plain list.
		users.addAll( role.getUsers());
		
		return users;
	}
	
	/**
	 * @param roleId the id of the role
	 * @return a list of groups mapped to the role with given id.
	 */
	@Transactional(readOnly = true)
	public List<Group> getGroupsByRoleId(Long roleId) {
		Role role  = roleRepository.getOne(roleId);

		List<Group> groups = new ArrayList<>(); 
		
		groups.addAll(role.getGroups());
		
		return groups;
	}
	
	/**
	 * saves all the updated users with the groups and roles assigned to them.
	 * @param users a list of user objects
	 * @return a list of saved user objects.
	 * @throws LicenseUserCountExceededException if license user count is exceeded
	 */
	public List<User> assignGroupsAndRoles(List<User> users) throws LicenseUserCountExceededException{
	
		List<User> modifiedUsers = new ArrayList<>();
		// Only the groups and roles of each incoming user are applied to the stored user. All
		// other incoming fields are ignored. An empty list saves nothing and returns an empty
		// list.
		for(User aUser : users) {
			
			User updatedUser = userRepository.getOne(aUser.getId());
			updatedUser.setGroups(aUser.getGroups());
			updatedUser.setRoles(aUser.getRoles());
			
			modifiedUsers.add(updatedUser);
		}
		
		return userRepository.saveAll(modifiedUsers);
	}
	
	/**
	 * updates the user and saves
	 * @param aUser a user object
	 */
	@Transactional
	public User saveUpdatedUser(User aUser) {
		
		User updatedUser = userRepository.getOne(aUser.getId());
		updatedUser.setGroups(aUser.getGroups());
		updatedUser.setRoles(aUser.getRoles());

		return userRepository.save(updatedUser);

	}	
	
	/**
	 * 
	 * @param saveRolesList list of roles objects
	 * @return the given list of roles
	 */
	public List<Role> assignUsersAndGroups(List<Role> saveRolesList) {
		
		Long roleId = null;
		
		for(Role tempRole: saveRolesList){
        	
        	roleId = tempRole.getId();
        	
        	Role tRole = tempRole;
        	
        	// Update only role present in database.
        	if(roleId != null && roleId > 0){
	        	
	        	tRole = roleRepository.getOne(roleId);

	        	// Calling size() loads the stored user set, so the contains checks below compare
	        	// against the persisted members.
	        	tRole.getUsers().size();
	        	Set<User> dbMappedUsers = tRole.getUsers();
	        	Set<User> currentMappedUsers = tempRole.getUsers();
	        	
	        	List<User> modifiedUsers = new ArrayList<User>();
	        	User tUser;
	        	
	        	// Users that are stored but absent from the incoming set lose this role. The
	        	// change is made on the user's role set and saved through the user repository,
	        	// which relies on User equality between incoming and stored instances.
	        	for( User aUser : dbMappedUsers){
	        		if(!currentMappedUsers.contains(aUser)){
	        			aUser.getRoles().remove(tempRole);
	        			modifiedUsers.add(aUser);
	        		}
	        	}

	            for(User aUser: currentMappedUsers){
	            	
	            	// The stored user is loaded so the role is added to a managed instance and the
	            	// contains check compares like with like.
	            	tUser = userRepository.getOne(aUser.getId());
	    	    	
	            	if(!dbMappedUsers.contains(tUser)){
	    	    		tUser.getRoles().add(tempRole);
	    	    		modifiedUsers.add(tUser);
	    	    	}
	            }    
	            
	            // saveAll is skipped when no membership changed.
	            if(modifiedUsers.size() > 0){
	            	userRepository.saveAll(modifiedUsers);
	            }
	            
	            // Same synchronisation as for users, applied to groups through each group's role
	            // set.
	            tRole.getGroups().size();
	        	Set<Group> dbMappedGroups = tRole.getGroups();
	        	Set<Group> currentMappedGroups = tempRole.getGroups();
	        	
	        	List<Group> modifiedGroups = new ArrayList<Group>();
	        	Group tGrp;
	        	
	        	for( Group aGrp : dbMappedGroups){
	        		if(!currentMappedGroups.contains(aGrp)){
	        			aGrp.getRoles().remove(tempRole);
	        			modifiedGroups.add(aGrp);
	        		}
	        	}    	

	            for(Group aGrp: currentMappedGroups){
	            	
	    	    	tGrp = groupRepository.getOne(aGrp.getId());
	    	
	    	    	if(!dbMappedGroups.contains(tGrp)){
	    	    		tGrp.getRoles().add(tempRole);
	    	    		modifiedGroups.add(tGrp);
	    	    	}
	            }
	            
	            if(modifiedGroups.size() > 0){
	            	groupRepository.saveAll(modifiedGroups);
	            }
        	}
        }
		
		// The incoming list is returned as given, not the reloaded roles.
		return saveRolesList;
	}
	
	// For groups view
	
	/**
	 * @return a list of all groups
	 */
	@Transactional(readOnly = true)
	public List<Group> getAllGroups() {
		return groupRepository.findAll();
	}
	
	/**
	 * @param groupId the id of the group
	 * @return a list of users mapped to the group with given id.
	 */
	@Transactional(readOnly = true)
	public List<User> getUsersByGroupId(Long groupId) {
		Group group  = groupRepository.getOne(groupId);

		List<User> users = new ArrayList<>(); 
		
		users.addAll( group.getUsers() );
		
		return users;
	}
	
	/**
	 * @param groupId the id of the group
	 * @return a list of roles mapped to the group with given id.
	 */
	@Transactional(readOnly = true)
	public List<Role> getRolesByGroupId(Long groupId) {
		
		Group group  = groupRepository.getOne(groupId);

		List<Role> roles = new ArrayList<>(); 
		
		roles.addAll( group.getRoles());
		
		return roles;
	}
	
	/**
	 * save all the modified groups with updated list of roles and users
	 * @param saveGroupList - a list of group objects.
	 * @return a list of group objects
	 */
	public List<Group> assignRolesAndUsers(List<Group> saveGroupList) {
		
		Long groupId = null;
		List<Group> groups = new ArrayList<>(); 
		for(Group tempGroup: saveGroupList){
        	
        	groupId = tempGroup.getId();
        	
        	// Update only group present in database.
        	if(groupId != null && groupId > 0){
        		
        		// Users are synchronised through each user's group set. The group's roles are then
        		// replaced wholesale by the incoming roles.
        		Group dbgrp = groupRepository.getOne(groupId);
        		
        		dbgrp.getUsers().size();
            	Set<User> dbMappedUsers = dbgrp.getUsers();
            	Set<User> currentMappedUsers = tempGroup.getUsers();
            	
            	List<User> modifiedUsers = new ArrayList<User>();
            	User tUser;
            	
            	for( User aUser : dbMappedUsers){
            		if(!currentMappedUsers.contains(aUser)){
            			aUser.getGroups().remove(tempGroup);
            			modifiedUsers.add(aUser);
            		}
            	}    	

                for(User aUser: currentMappedUsers){
                	
                	tUser = userRepository.getOne(aUser.getId());
        	    	
                	if(!dbMappedUsers.contains(tUser)){
        	    		tUser.getGroups().add(tempGroup);
        	    		modifiedUsers.add(tUser);
        	    	}
                }    
                
                if(modifiedUsers.size() > 0){
                	userRepository.saveAll(modifiedUsers);
                }
                
                
        		dbgrp.setRoles( tempGroup.getRoles());
	        	
	        	groups.add(dbgrp);
        	}
        }
        
        // Only groups with a positive id are saved and returned. Others are dropped from the
        // result.
        groups = groupRepository.saveAll(groups);
       
        return groups;
	}	
	
	/**
	 * Union of PAGE items from the user's own roles and from the roles of the user's groups. The
	 * set keeps an item only once, even when several roles grant it.
	 */
	public Set<MenuItem> getUserMenuNames(Long id) {
		User user = userRepository.getOne(id);
		
		Set<MenuItem> userMenus = new HashSet<>();
		
		Set<Role> roles = user.getRoles();
		for (Role role : roles) {
			
			for (MenuItem menu : role.getMenuItems()) {
				
				if (menu.getMenuType().equals(PAGE_MENU_TYPE)) {
					userMenus.add(menu);
				}
			}			
		}

		// get all roles assigned to the group that this user belongs to.
		Set<Group> groups = user.getGroups();

		for (Group group : groups) {
			Set<Role> groupRoles = group.getRoles();
			for (Role role : groupRoles) {
				
				for (MenuItem menu : role.getMenuItems()) {
					if (menu.getMenuType().equals(PAGE_MENU_TYPE)) {
						userMenus.add(menu);
					}
				}
			}
		}

		return userMenus;
	}

	/**
	 * Build the user menus as per role and license admin panel options
	 * @param dataHolder holder of the current license
	 * @param id the user id
	 * @return List<INode>
	 */
    public List<INode> getUserMenus(LicenseDataHolder dataHolder, Long id) {
        // Collects every menu item of every type from direct roles and group roles. The license
        // and type filters come later.
        User userEntity = userRepository.getOne(id);
        Set<MenuItem> userMenus1 = new HashSet<>();
        Set<Role> roles = userEntity.getRoles();
        for (Role role : roles) {
            userMenus1.addAll(role.getMenuItems());
        }
        Set<Group> groups = userEntity.getGroups();
        for (Group group : groups) {
            Set<Role> groupRoles = group.getRoles();
            for (Role role : groupRoles) {
                userMenus1.addAll(role.getMenuItems());
            }
        }
        LicenseObject license = dataHolder.getLicenseObject();
        

        Set<MenuItem> userMenus = new HashSet<>();

        boolean licensePermissions = false;

        //If FullLicense is false and exclusions are provided
        if (!license.getFullLicense() && license.getPermissions() != null) {
            //iterate the user menus
            for (MenuItem menuItem : userMenus1) {
                //If the license list contain the permission keys than user is allowed for the menu otherwise ignore
                if (license.getPermissions().containsKey(menuItem.getMenuKey())) {
                    userMenus.add(menuItem);
                }
            }
            licensePermissions = true;
        }

        //if full license is available, then show all the permissions of roles.
        if (!licensePermissions) {
            //if FullLicense is true then ignore the permissions provided by license and load
            // permissions as per roles
            userMenus.addAll(userMenus1);
        }

        //Adding parent menus to the user menu list.
        Set<MenuItem> unSelectedParents = new HashSet<>();

        // The parent of each PAGE item is added so its top-level entry can be shown. This reaches
        // one level only, and the added parents are not checked against the license.
        for (MenuItem menuItem : userMenus) {
            //If menu is not permission and have parent than add parent also to the user menu list
            if (PAGE_MENU_TYPE.equals(menuItem.getMenuType()) && menuItem.getParent() != null) {

                unSelectedParents.add(menuItem.getParent());
            }
        }

        userMenus.addAll(unSelectedParents);

        List<INode> menuItems = new ArrayList<INode>();

        // The tree is built only from the children of the item named "ROOT". If that item is
        // missing, the result is an empty list.
        MenuItem rootMenu = menuItemRepository.findOneByName("ROOT");

        List<MenuItem> menusFromDB = new ArrayList<MenuItem>();

        if (rootMenu != null) {
            menusFromDB = rootMenu.getChildren();
        }

        // Only two levels are rendered: the children of ROOT and their own non-permission
        // children. Deeper descendants never appear.
        for (MenuItem menuItem : menusFromDB) {
            //If user list has this menu,
            if (userMenus.contains(menuItem)) {
                MenuNode node = new MenuNode();
                node.setName(menuItem.getName());
                node.setText(menuItem.getLabel());
                node.setDescription(menuItem.getDescription());
                node.setIconCls(menuItem.getIconCls());
                node.setXtype(menuItem.getXtype());
                node.setIframeURL(menuItem.getIframeUrl());
                node.setId(menuItem.getId() + "");
                node.setQtip(menuItem.getDescription());
                node.setLabelTranslationKey(menuItem.getLabelTranslationKey());
                boolean hasChildren = false;
                List<MenuItem> children = menuItem.getChildren();
                for (MenuItem menuItem2 : children) {
                    // PERMISSION items grant rights but are never shown as menu nodes.
                    if (PERMISSION_MENU_TYPE.equals(menuItem2.getMenuType())) {
                        continue;
                    }
                    //If child menu is mapped to user as well then add it as a child
                    if (userMenus.contains(menuItem2)) {

                        MenuNode node1 = new MenuNode();
                        node1.setName(menuItem2.getName());
                        node1.setText(menuItem2.getLabel());
                        node1.setDescription(menuItem2.getDescription());
                        node1.setIconCls(menuItem2.getIconCls());
                        node1.setXtype(menuItem2.getXtype());
                        node1.setIframeURL(menuItem2.getIframeUrl());
                        node1.setId(menuItem2.getId() + "");
                        node1.setQtip(menuItem2.getDescription());
                        node1.setLabelTranslationKey(menuItem2.getLabelTranslationKey());
                        node1.setLeaf(true);
                        node.addChildren(node1);
                        hasChildren = true;
                    }
                }

                // A top node with no visible children is marked as a leaf, even when it has hidden
                // children.
                if (!hasChildren) {
                    node.setLeaf(true);
                }
                menuItems.add(node);
            }
        }

        return menuItems;
    }
	/**
	 * save a role in the database.
	 * @param newRole - a new role object
	 * @return the saved role
	 */
	public Role saveRole(Role newRole) {
		
		Long roleId = newRole.getId();
		Role tRole = null;
		Boolean insertFlag = true;
		
		AuditEventBuilder updateAEBuilder = null;
		
		// A null id or an id of zero or below means insert. Any other id updates the stored role.
		if((roleId != null) && (roleId > 0)){			
			tRole = roleRepository.getOne(roleId);
			insertFlag = false;
			// The audit context is built while tRole still holds the stored name and description,
			// before they are overwritten below. It is registered only after the save.
			EventContext context = new RoleAuditTranslator(AuditActionType.ROLE,
					"Role Updated",
					AuditChangeType.UPDATE,
					tRole,newRole).getContext();		
			updateAEBuilder = new AuditEventBuilder(context);
		}else{
			tRole = new Role();
			
			//Include all new Roles with the HOME Screen
			MenuItem homeMenu = menuItemRepository.findOneByMenuKey("HOME");
			Set<MenuItem> menus = new HashSet<>();
			menus.add(homeMenu);
			
			tRole.setMenuItems(menus);			
		}

		// Only the name and description are copied. Incoming users, groups and menu items are
		// ignored.
		tRole.setName(newRole.getName());
		tRole.setDescription(newRole.getDescription()); 
		
		tRole = roleRepository.save(tRole);
		
		// The insert audit is built from the saved entity, so it reflects what was persisted.
		if(insertFlag){
			EventContext context = new RoleAuditTranslator(AuditActionType.ROLE,
					"Role Created",
					AuditChangeType.INSERT,
					null,tRole).getContext();		
			AuditEventBuilder builder = new AuditEventBuilder(context);
			auditEventRegister.register(builder);				
		}else{
			if(updateAEBuilder != null){
				auditEventRegister.register(updateAEBuilder);
			}
		}
		
   	return tRole;
	}
	
	/**
	 * save a group in the database
	 * @param newGroup - a new group object
	 * @return the saved group
	 */
	public Group saveGroup(Group newGroup) {		
		Long grpId = newGroup.getId();
		Group tGrp = null;
		Boolean insertFlag = true;
		AuditEventBuilder updateAEBuilder = null;
				
		// Same insert or update rule as saveRole. New groups get no menu items.
		if((grpId != null) && (grpId > 0)){			
			tGrp = groupRepository.getOne(grpId);
			insertFlag = false;
			EventContext context = new GroupAuditTranslator(AuditActionType.GROUP,
					"Group Updated",
					AuditChangeType.UPDATE,
					tGrp,newGroup).getContext();		
			updateAEBuilder = new AuditEventBuilder(context);			
		}else{
			tGrp = new Group();			
		}
		
		tGrp.setName(newGroup.getName());
		tGrp.setDescription(newGroup.getDescription());
		
		tGrp = groupRepository.save(tGrp);
		
		if(insertFlag){
			EventContext context = new GroupAuditTranslator(AuditActionType.GROUP,
					"Group Created",
					AuditChangeType.INSERT,
					null,tGrp).getContext();		
			AuditEventBuilder builder = new AuditEventBuilder(context);
			auditEventRegister.register(builder);				
		}else{
			if(updateAEBuilder != null){
				auditEventRegister.register(updateAEBuilder);
			}
		}
		
   	return tGrp;
	}
	
	/**
	 * get the permissions of the given user
	 * @param userId Long user ID
	 * @return Map<String, Boolean> returns the Role & Group assigned permissions
	 */
	public Map<String, Boolean>  getUserPermissions(Long userId) {

		// Holds every menu key of every type granted through direct or group roles, always with
		// the value true. Keys that were not granted are absent.
		Map<String, Boolean> permissions = new HashMap<String, Boolean>();
		User user = userRepository.getOne(userId);
		Set<Group> groups =  user.getGroups();
		Set<Role> roles = user.getRoles();
		
		if(groups != null) {
		groups.forEach(group -> {
			Set<Role> groupRoles = group.getRoles();			
			groupRoles.forEach(grp -> {
				setPermissions(permissions, grp);
			});
		});
		}
		
		if(roles != null) {
			roles.forEach(role -> {
				setPermissions(permissions, role);
			});
		}
		return permissions;
	}
	/**
	 * This method will iterate through role objects and set the permission keys
	 * @param permissions Map<String, Boolean> default permissions map
	 * @param role Role role object
	 */
	private void setPermissions(Map<String, Boolean> permissions, Role role) {
		Set<MenuItem> menuItems = role.getMenuItems();
		for(MenuItem menuItem : menuItems ) {
			permissions.put(menuItem.getMenuKey(), true);
		}
	}
	/**
	 * get the permissions of the given user, restricted by the license
	 * @param license the license object, may be null
	 * @param userId Long user ID
	 * @return Map<String, Boolean> returns all permission keys, true where assigned through Role & Group and allowed by the license
	 */
	@Transactional
	public Map<String, Boolean> getUserPermissions(LicenseObject license, Long userId) {

		// Starts with every PERMISSION and PAGE key set to false, then sets the granted keys to
		// true. Granted keys of other menu types also end up as true.
		Map<String, Boolean> permissions = new HashMap<String, Boolean>();
		//First step to set all permission to be false 
		
		List<String> permTypes = 	new ArrayList<String>();
		permTypes.add(PERMISSION_MENU_TYPE);
		permTypes.add(PAGE_MENU_TYPE);
		List<MenuItem> allPermissions = menuItemRepository.findByMenuTypeIn(permTypes);
		for(MenuItem menuItem : allPermissions ) {
			permissions.put(menuItem.getMenuKey(), false);
		}
		//User role and group permissions with update permission map
		permissions.putAll(getUserPermissions(userId));

		//Update permission from license
		if (license != null && !license.getFullLicense() && license.getPermissions() != null) {

			// Only existing keys are overwritten, which is not a structural change, so iterating
			// keySet while calling put is allowed. Example: {A=true, B=false} with license keys
			// {B} becomes {A=false, B=false}.
			Set<String> keys = permissions.keySet();
			for(String key : keys) {
				if (!license.getPermissions().containsKey(key)) {
					permissions.put(key, false);
				}
			}
		}

		return permissions;
	}
	
}
