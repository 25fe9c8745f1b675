/*
 * Ext Direct endpoints for finance cubes, called from the Ext JS client. They save a cube (create
 * or update), delete one, list cubes shared with the logged-in user or by ERP type, list GL roles,
 * load one cube into a form and list its dimensions. Most calls hand the work to the finance cube
 * service and turn a FinanceCubeException into a result with success false instead of letting it
 * reach the client. The user's id and login come from the inherited AbstractCpmController.
 */
package com.mivirel.reporting.cpm.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.cpm.dto.CubeDimensionDto;
import com.mivirel.reporting.cpm.dto.FinanceCubeDto;
import com.mivirel.reporting.cpm.entity.FinanceCube;
import com.mivirel.reporting.cpm.exception.FinanceCubeException;
import com.mivirel.reporting.cpm.repository.FinanceCubeRepository;
import com.mivirel.reporting.cpm.service.IFinanceCubeService;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.dto.RoleDTO;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Each public method's ExtDirectMethodType decides what the client gets back: a form post result,
 * a form load, a store read or a plain map.
 */
@Controller("FinanceCubeController")
public class FinanceCubeController extends AbstractCpmController {

	private static final Logger LOGGER = LoggerFactory.getLogger(FinanceCubeController.class);

	@Autowired
	private MetaObjectService metaObjectService;

	@Autowired
	private IFinanceCubeService financeCubeService;

	@Autowired
	private FinanceCubeRepository financeCubeRepository;

	@Autowired
	RoleRepository roleRepository;

	/**
	 * Steps run in a fixed order: bean validation errors, then the permission that fits create or
	 * edit, then the name-uniqueness check, and only then the service call. A failure at any step
	 * returns or throws before anything is saved.
	 */
	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).FINANCE_CUBE)")
	public ExtDirectFormPostResult saveFinanceCube(@Valid FinanceCubeDto financeCubeDto, BindingResult result)
			throws UnAuthorizedOrbitActionException {

		LOGGER.info("Begins saveFinanceCube");
		// Returning the BindingResult sends the field errors back to the form without checking
		// permissions or names.
		if (result.hasErrors())
			return new ExtDirectFormPostResult(result);

		ExtDirectFormPostResult formResult = new ExtDirectFormPostResult();
		Long cubeId = financeCubeDto.getId();
		// An id above zero means an existing cube and needs EDIT_FINANCE_CUBE. A null or zero id,
		// such as a new form, needs CREATE_FINANCE_CUBE instead. The same test is repeated below,
		// so the permission checked always matches the service call made.
		if (cubeId != null && cubeId > 0l) {
			if (!(Boolean) SecurityUtils.getUserPermissions().get("EDIT_FINANCE_CUBE")) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED:EDIT_FINANCE_CUBE");
			}
		} else {
			if (!(Boolean) SecurityUtils.getUserPermissions().get("CREATE_FINANCE_CUBE")) {
				throw new UnAuthorizedOrbitActionException(
						"UNAUTHORIZED:CREATE_FINANCE_CUBE");
			}
		}

		// The cube's own id and the FINANCE_CUBE type code go along with the name. A clash ends
		// the call with success false and an "errormsg" property.
		if (metaObjectService.isNameExists(cubeId, financeCubeDto.getName(), MetaObjectType.FINANCE_CUBE.getCode(),
				null)) {
			formResult.addResultProperty("errormsg",
					"Finance Cube exists with " + financeCubeDto.getName() + " name, Please enter different name.");
			formResult.addResultProperty("failure", true);
			formResult.setSuccess(false);
			return formResult;
		}

		try {

			// Create and update both return the cube id, so a new cube's generated id reaches the
			// client the same way as an existing one.
			if (cubeId == null || cubeId <= 0l)
				cubeId = this.financeCubeService.createFinanceCube(financeCubeDto);
			else
				cubeId = this.financeCubeService.updateFinanceCube(financeCubeDto);

			formResult.addResultProperty("cubeId", cubeId);
			formResult.setSuccess(true);

		} catch (FinanceCubeException e) {
			// On this path the client reads the text under "message", not under the "errormsg"
			// used for a duplicate name.
			LOGGER.error("Error while saving finance Cube : {}", e.getMessage());
			formResult.addResultProperty("message", e.getMessage());
			formResult.addResultProperty("failure", true);
			formResult.setSuccess(false);
		}

		return formResult;
	}

	/**
	 * Returns a plain map with "status" set to "success" or "failed". The success map stores its
	 * text under "Message" and the failure map under "message", so client code must read the exact
	 * key.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DELETE_FINANCE_CUBE)")
	public Map<String, String> deleteFinanceCube(Long cubeId) {

		Map<String, String> resultMap = new HashMap<String, String>();
		try {
			this.financeCubeService.deleteFinanceCube(cubeId);
			resultMap.put("status", "success");
			resultMap.put("Message", "Finance Cube removed successfully");
		} catch (FinanceCubeException e) {
			LOGGER.error("Error while deleting finance cube : {}", e.getMessage());
			resultMap.put("status", "failed");
			resultMap.put("message", e.getMessage());
		}

		return resultMap;
	}

	/*
	 * Fetches the finance cubes shared with the logged in user through the
	 * service and wraps them in an ExtDirectStoreResult. If the service throws
	 * a FinanceCubeException, a failed store result is returned.
	 */

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<FinanceCubeDto> findAllByLoggedInUser() {

		// The list stays null if the service throws. The failed store result then carries a null
		// list with success false.
		List<FinanceCubeDto> financeCubeList = null;
		try {
			LOGGER.info("Fetching finance cubes for the logged in user : {}", this.getLoggedInUserLogin());
			financeCubeList = this.financeCubeService.fetchAllSharedCubes(this.getLoggedInUserId());
		} catch (FinanceCubeException e) {
			LOGGER.error("Error while fetching finance cubes : {}", e.getMessage());
			ExtDirectStoreResult<FinanceCubeDto> failedResult = new ExtDirectStoreResult<>(financeCubeList);
			failedResult.setSuccess(Boolean.FALSE);
			return failedResult;
		}

		return new ExtDirectStoreResult<FinanceCubeDto>(financeCubeList);
	}

	/*
	 * Fetches the finance cubes of the given ERP type for the logged in user
	 * through the service and wraps them in an ExtDirectStoreResult. If the
	 * service throws a FinanceCubeException, a failed store result is
	 * returned.
	 */

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<FinanceCubeDto> findCubeByErpType(String erpType) {

		// Follows the same pattern as findAllByLoggedInUser, but filters by the erpType the client
		// passes as well as by the user id.
		List<FinanceCubeDto> financeCubeList = null;
		try {
			LOGGER.info("Fetching finance cubes for the logged in user : {}", this.getLoggedInUserLogin());
			financeCubeList = this.financeCubeService.fetchAllCubesByErpType(this.getLoggedInUserId(), erpType);
		} catch (FinanceCubeException e) {
			LOGGER.error("Error while fetching finance cubes : {}", e.getMessage());
			ExtDirectStoreResult<FinanceCubeDto> failedResult = new ExtDirectStoreResult<>(financeCubeList);
			failedResult.setSuccess(Boolean.FALSE);
			return failedResult;
		}

		return new ExtDirectStoreResult<FinanceCubeDto>(financeCubeList);
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<RoleDTO> fetchGLRoles() {
		// Loads every role and filters in memory. The count logged first is all roles, and the
		// later count is only the GL ones.
		List<Role> roles = roleRepository.findAll();
		LOGGER.info("Fetch GL Roles begins with roles count : {}", roles.size());
		List<RoleDTO> roleDtoList = null;
		// GL roles are those whose APPLICATION_ID is 101
		roleDtoList = roles.stream()
				.filter(role -> role.getAdditionalInfo() != null
						&& role.getAdditionalInfo().get("APPLICATION_ID") != null
						&& (Long) role.getAdditionalInfo().get("APPLICATION_ID") == 101l)
				.map(gRole -> {
					// Only id and name go to the client. Roles with no additionalInfo map or no
					// APPLICATION_ID entry are dropped by the filter before this point.
					RoleDTO glRoleDto = new RoleDTO();
					glRoleDto.setId(gRole.getId());
					glRoleDto.setName(gRole.getName());
					return glRoleDto;
				}).collect(Collectors.toList());

		LOGGER.info("GL Roles count : {}", roleDtoList.size());
		return new ExtDirectStoreResult<RoleDTO>(roleDtoList);
	}

	/*
	 * Loads the finance cube with the given financeCubeId and copies its
	 * fields into a FinanceCubeDto.
	 */

	@ExtDirectMethod(ExtDirectMethodType.FORM_LOAD)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).FINANCE_CUBE)")
	public FinanceCubeDto loadFinanceCube(@RequestParam("financeCubeId") Long financeCubeId) {

		// Reads the cube by id and copies its stored values into the form DTO field by field.
		FinanceCube financeCube = financeCubeRepository.getOne(financeCubeId);
		FinanceCubeDto financeCubeDto = new FinanceCubeDto();
		financeCubeDto.setId(financeCube.getId());
		// Name and description sit in the properties map as LocalizedString values. A missing key
		// gives null, and only the default-locale text is sent.
		financeCubeDto.setName(financeCube.getProperties().get("name") != null
				? ((LocalizedString) financeCube.getProperties().get("name"))
						.getDefaultLocaleString()
				: null);
		financeCubeDto.setDescription(financeCube.getProperties().get("description") != null
				? ((LocalizedString) financeCube.getProperties().get("description"))
						.getDefaultLocaleString()
				: null);
		financeCubeDto.setDataSourceId(financeCube.getDataSource().getId());
		// The source data connection is optional: without one the DTO's connection id is null,
		// while the data source id and name are read directly.
		financeCubeDto.setSourceConnectionId(
				financeCube.getSourceDataConnection() != null ? financeCube.getSourceDataConnection().getId() : null);
		financeCubeDto.setDataSourceName(financeCube.getDataSource().getName().getDefaultLocaleString());
		financeCubeDto.setIsDrillDownEnabled(financeCube.getIsDrillDownEnabled());
		financeCubeDto.setNoOfBal(financeCube.getNoOfBal());
		return financeCubeDto;
	}

	/*
	 * Fetches the dimensions of the given cube through the service and returns
	 * them as an ExtDirectStoreResult. Dimensions whose name starts with ST
	 * are excluded.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<CubeDimensionDto> getFinanceCubeDimension(
			@RequestParam(value = "cubeId", required = true) Long cubeId) {

		LOGGER.info("Getting cube dimensions for the cube id : {}", cubeId);
		// The dimensions come from the service unfiltered. The prefix test is case-sensitive, so
		// "STATUS" is dropped while "Status" and "ACCOUNT" are kept.
		List<CubeDimensionDto> dimensionList = financeCubeService.fetchFinanceCubeDimensions(cubeId);
		dimensionList = dimensionList.stream()
				.filter(cubeDimensionDto -> !cubeDimensionDto.getDimensionName().startsWith("ST"))
				.collect(Collectors.toList());
		return new ExtDirectStoreResult<CubeDimensionDto>(dimensionList);
	}

}
