/*
 * Exposes role management to Ext Direct clients: reading roles, creating or updating a role behind
 * a create or update permission check, deleting roles, and reassigning the users and groups of
 * roles. Reassignment first reads each stored role to build audit event builders that compare old
 * and new user and group sets. It then applies the change through the security service, and
 * registers the events only after that call returns. Role lookups by group or by user are chosen
 * from the first filter of the store read request.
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
import com.mivirel.reporting.dto.RoleEntityDTO;
import com.mivirel.reporting.event.CommonEventRegister;
import com.mivirel.reporting.event.EventBuilder;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.build.translator.util.SecurityAssociationAuditUtil;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.security.SecurityUtils;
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

@Controller("RoleController")
public class RoleController extends AbstractController {

	private static final Logger logger = LoggerFactory.getLogger(RoleController.class);
	@Autowired
	UserService userManagementService;

	@Autowired
	SecurityService securityService;

	@Autowired
	RoleRepository roleRepository;

	@Autowired
	private CommonEventRegister commonEventRegister;

	/**
	 * Returns every role as DTOs from the repository query, wrapped for an Ext Direct store; the
	 * method takes no request, so no client paging or filtering is applied.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<RoleEntityDTO> getAll() {
		return new ExtDirectStoreResult<RoleEntityDTO>(roleRepository.findAllRoles());
	}
	/**
	 * Applies new user and group memberships for the given roles. It returns "success", or on any
	 * exception the exception's message instead of throwing, so the client has to inspect the
	 * string.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SAVE_ROLE)")
	public String assignUsersAndGroups(List<Role> saveRolesList) {
		String result = null;
		try {
			//This should be invoked before update is called in role
				List<EventBuilder<?>> builders = prepareAuditContext(saveRolesList);
				securityService.assignUsersAndGroups(saveRolesList);
				result = "success";
				// Events are registered only once the assignment returned; if registering itself
				// throws, the catch replaces "success" with that exception's message.
				commonEventRegister.register(builders);
		} catch (Exception e) {
			logger.error("error in assignUsersAndGroups" + this, e);
			result = e.getMessage();
		}
		return result;
	}
	/**
	 * Builds audit builders for all incoming roles, reading each one's stored copy by id as the
	 * before state. Any exception stops the loop and is logged, and the builders collected so far
	 * are returned, so audit preparation never stops the assignment.
	 */
	private List<EventBuilder<?>> prepareAuditContext(List<Role> afterRoleList) {
		List<EventBuilder<?>> builders = new ArrayList<EventBuilder<?>>();
		Role beforeRole;
		try {
			for (Role afterRole : afterRoleList) {
			 beforeRole =roleRepository.getOne(afterRole.getId());
			prepareAuditContext(beforeRole, afterRole, builders);
			}
		} catch (Exception exception) {
			logger.error("Error while preparing role association audit context ", exception);
		}
		return builders;
	}
	/**
	 * Adds builders for one role's user membership changes (USER_ROLE) and group membership
	 * changes (ROLE_GROUP), labelling both with the stored role's id and name rather than the
	 * incoming ones.
	 */
	private void prepareAuditContext(Role beforeRole, Role afterRole, List<EventBuilder<?>> builders) {
		Set<User> beforeUsers = beforeRole.getUsers();
		Set<User> afterUsers = afterRole.getUsers();
		SecurityAssociationAuditUtil.populateUserAssociationAuditBuilders(beforeRole.getId(), beforeRole.getName(),
				beforeUsers, afterUsers, AuditActionType.USER_ROLE, "Role", builders);
		Set<Group> beforeGroups = beforeRole.getGroups();
		Set<Group> afterGroups = afterRole.getGroups();
		SecurityAssociationAuditUtil.populateGroupAssociationAuditBuilders(beforeRole.getId(), beforeRole.getName(),
				beforeGroups, afterGroups, AuditActionType.ROLE_GROUP, "Role", builders);
	}

	/**
	 * Creates or updates a role. An id above zero means update and needs UPDATE_ROLE; a null, zero
	 * or negative id means create and needs CREATE_ROLE, so id 0 counts as new. The permission
	 * check runs before validation errors are looked at.
	 */
	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).ROLES)")
	public ExtDirectFormPostResult saveRole(@Valid Role role, BindingResult result) throws UnAuthorizedOrbitActionException {

		if (role.getId() != null && role.getId() > 0) {
			if (!SecurityUtils.getUserPermissions().get("UPDATE_ROLE")) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED:UPDATE_ROLE");
			}
		} else {
			if (!SecurityUtils.getUserPermissions().get("CREATE_ROLE")) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED:CREATE_ROLE");
			}
		}

		// With validation errors the response carries the binding errors and nothing is saved.
		ExtDirectFormPostResult response = new ExtDirectFormPostResult(result);
		if (!result.hasErrors()) {
			role = securityService.saveRole(role);
			// On success a fresh response replaces the error one and returns the saved id as
			// RoleId, or null if the service returned no role.
			response = new ExtDirectFormPostResult();
			response.addResultProperty("RoleId", role != null ? role.getId() : null);
			return response;
		}
		return response;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DELETE_ROLE)")
	public void delete(List<Role> deleteRole) {
		roleRepository.deleteAll(deleteRole);
	}

	/**
	 * Lists the roles of one group or one user. The request must hold at least one filter, and the
	 * first filter's field decides the lookup: "groupId" in any case queries by group, and any
	 * other field is read as a user id. The value must be a numeric filter and is narrowed to a
	 * long.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<Role> getRoles(ExtDirectStoreReadRequest storeReadRequest) {

		String fieldName = storeReadRequest.getFilters().get(0).getField();
		List<Role> rolesFromDB = null;

		if (StringUtils.equalsIgnoreCase("groupId", fieldName)) {
			Long groupId = storeReadRequest.<NumericFilter> getFirstFilterForField(fieldName).getValue().longValue();
			rolesFromDB = securityService.getRolesByGroupId(groupId);
		} else {
			Long userId = storeReadRequest.<NumericFilter> getFirstFilterForField(fieldName).getValue().longValue();

			rolesFromDB = userManagementService.getRolesByUserId(userId);

		}
		// A null from either service becomes an empty list, so the store always receives a list.
		if (rolesFromDB == null) {
			rolesFromDB = new ArrayList<Role>();
		}

		return new ExtDirectStoreResult<Role>(rolesFromDB);
	}

}
