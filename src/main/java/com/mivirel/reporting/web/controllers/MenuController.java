package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectResponse;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.MenuNode;
import com.mivirel.reporting.services.MenuService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 
 * The services related to orbit reporting menu
 * 
 * 
 */
@Controller("MenuController")
public class MenuController extends AbstractController {

	@Autowired
	private MenuService menuService;

	@ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)
	public ExtDirectStoreResult<MenuNode> getAllMenus(@RequestParam(value = "id", required = false)String id) {
		List<MenuNode>  result = null;
		if(id != null && !"root".equals(id)){
			result = this.menuService.getModuleChildren(Long.parseLong(id));
		}else{
			result = this.menuService.getRootMenuNode();
		}
		return new ExtDirectStoreResult<MenuNode>(result);
	}

	/**
	 * Create or Update one or more node at the same time
	 * @param aMenuNodes
	 * @return
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
	public ExtDirectStoreResult<MenuNode> createOrUpdate( List<MenuNode> aMenuNodes) {
		List<MenuNode> result = new ArrayList<>();
			result = this.menuService.createUpdateMenu(aMenuNodes);
		return new ExtDirectStoreResult<MenuNode>(result);
	}

	/**
	 * Delete one or more node at the same time.
	 * 
	 * @param menuNodes
	 * @return ExtDirectResponse
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
	public ExtDirectResponse deleteMenu(List<MenuNode> menuNodes) {
		ExtDirectResponse resp = new ExtDirectResponse();
		try {
			this.menuService.deleteMenu(menuNodes);
			resp = new ExtDirectResponse();
			resp.setMessage("success");
		} catch (Exception e) {
			resp.setType("exception");
			resp.setMessage(e.getMessage());
		}
		return resp;
	}

	/**
	 * Gets all menu items of a role by given role id.
	 * 
	 * @param roleId
	 * @return ExtDirectStoreResult<INode>
	 */
	@ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)	
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PERMISSIONS_ROLE) OR hasAuthority(T(OrbitMenuPermissionConstants).PERMISSIONS)" )
	public ExtDirectStoreResult<INode> getAllModulesByRoleId(@RequestParam("roleId") String roleId ) {
		List<INode>  result = null;
		result = this.menuService.getAllModulesByRoleId(Long.parseLong(roleId));
		return new ExtDirectStoreResult<INode>(result);
	}

	/**
	 * Maps Menu nodes to Role id
	 * 
	 * @param roleId
	 * @param menuNodes
	 */
	@ExtDirectMethod	
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SAVE_PERMISSION)" )
	public String saveMappedMenus(String roleId, List<MenuNode> menuNodes) {
		this.menuService.mapMenusToRole(Long.parseLong(roleId),menuNodes);
		return "success";
	}
}
