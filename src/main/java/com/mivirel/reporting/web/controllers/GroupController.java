/*
 * Serves the Ext Direct group endpoints: store reads of all groups or of groups filtered by user
 * or role, deletion by id, validated form saves and bulk assignment of users and roles. Assignment
 * first builds audit events by comparing each group's stored state with the incoming state. It
 * then saves through SecurityService and registers the events only after the save succeeds.
 * Assignment, deletion and saving require the GROUPS menu authority.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;
import ch.ralscha.extdirectspring.filter.NumericFilter;

import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.event.CommonEventRegister;
import com.mivirel.reporting.event.EventBuilder;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.build.translator.util.SecurityAssociationAuditUtil;
import com.mivirel.reporting.repositories.GroupRepository;
import com.mivirel.reporting.services.SecurityService;
import com.mivirel.reporting.services.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;

@Controller("GroupController")
public class GroupController extends AbstractController {

	private static final Logger logger = LoggerFactory.getLogger(GroupController.class);

	@Autowired
	SecurityService securityService;
	@Autowired
	UserService userService;
	@Autowired
	GroupRepository groupRepository;
	@Autowired
	private CommonEventRegister commonEventRegister;

	/**
	 * Instance field shared by every request this controller bean handles; delete returns its
	 * current contents as the store result.
	 */
	List<Group> result = new ArrayList<Group>();

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<Group> getAll() {
		return new ExtDirectStoreResult<Group>(groupRepository.findAll());
	}

	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).GROUPS)")
	public String assignUsersAndRoles(List<Group> saveGroupList) {
		// Returns "success" or, on any failure, the exception's message instead of throwing;
		// events are registered only when the save did not throw.
		String result = null;
		try {
			// The audit context is built before the save so that the repository still returns the
			// old users and roles.
			List<EventBuilder<?>> builders = prepareAuditContext(saveGroupList);
			securityService.assignRolesAndUsers(saveGroupList);
			result = "success";
			commonEventRegister.register(builders);
		} catch (Exception e) {
			logger.error("error in assignUsersAndRoles" + this, e);
			result = e.getMessage();
		}
		return result;
	}

	/**
	 * Loads each group's stored state by id and appends user and role association events to one
	 * shared list. An error part way through is logged, and the events gathered so far are
	 * returned, so the save still runs.
	 */
	private List<EventBuilder<?>> prepareAuditContext(List<Group> afterGroupList) {
		List<EventBuilder<?>> builders = new ArrayList<>();
		try {
			for (Group afterGroup : afterGroupList) {
				// Pull Before State Information Objects
				Group beforeGroup = groupRepository.getOne(afterGroup.getId());
				prepareAuditContext(beforeGroup, afterGroup, builders);
			}
		} catch (Exception exception) {
			logger.error("Error while preparing group association audit context ", exception);
		}
		return builders;
	}

	/**
	 * Compares the user sets and then the role sets of one group, adding events under USER_GROUP
	 * and ROLE_GROUP, both labelled with the stored group's id and name.
	 */
	private void prepareAuditContext(final Group beforeGroup, final Group afterGroup,
			final List<EventBuilder<?>> builders) {

		Set<User> beforeUsers = beforeGroup.getUsers();
		Set<User> afterUsers = afterGroup.getUsers();
		SecurityAssociationAuditUtil.populateUserAssociationAuditBuilders(beforeGroup.getId(), beforeGroup.getName(),
				beforeUsers, afterUsers, AuditActionType.USER_GROUP, "Group", builders);

		Set<Role> beforeRoles = beforeGroup.getRoles();
		Set<Role> afterRoles = afterGroup.getRoles();
		SecurityAssociationAuditUtil.populateRoleAssociationAuditBuilders(beforeGroup.getId(), beforeGroup.getName(),
				beforeRoles, afterRoles, AuditActionType.ROLE_GROUP, "Group", builders);
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).GROUPS)")
	public ExtDirectStoreResult<Group> delete(List<Group> delGroupList) {
		// Deletes by id only, so the other fields of the incoming groups play no part.
		delGroupList.forEach(group -> groupRepository.deleteById(group.getId()));
		return new ExtDirectStoreResult<Group>(this.result);
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<Group> getGroups(ExtDirectStoreReadRequest storeReadRequest) {
		// Expects at least one filter; the first filter's field picks the lookup, and that filter
		// must be a NumericFilter.
		String fieldName = storeReadRequest.getFilters().get(0).getField();
		ExtDirectStoreResult<Group> result = null;

		// A field named userId, in any case, selects that user's groups; every other field name is
		// treated as a role id.
		if (StringUtils.equalsIgnoreCase("userId", fieldName)) {
			Long userId = ((NumericFilter) storeReadRequest.getFirstFilterForField(fieldName)).getValue().longValue();
			result = new ExtDirectStoreResult<>(userService.getGroupsByUserId(userId));
		} else {
			Long roleId = ((NumericFilter) storeReadRequest.getFirstFilterForField(fieldName)).getValue().longValue();
			result = new ExtDirectStoreResult<>(securityService.getGroupsByRoleId(roleId));
		}

		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).GROUPS)")
	public ExtDirectFormPostResult saveGroup(@Valid Group newGroup, BindingResult result) {

		// With binding errors the response carries them back. On success a fresh response replaces
		// it and carries the saved group's id as GroupId, or null when the service returns null.
		ExtDirectFormPostResult response = new ExtDirectFormPostResult(result);

		if (!result.hasErrors()) {
			newGroup = securityService.saveGroup(newGroup);
			response = new ExtDirectFormPostResult();
			response.addResultProperty("GroupId", newGroup != null ? newGroup.getId() : null);

			return response;
		}

		return response;
	}
}
