/*
 * Maintains a tree of MenuItem entities, whose top is the item named "ROOT" with module and page
 * items below it, and exposes it as MenuNode DTOs for a tree UI. Two private converters,
 * updateEntityToDTO and updateDTOToEntity, are shared by every read and write method. Role methods
 * mark which nodes a role holds and replace a role's menu set, registering audit events built from
 * the before and after sets. The batch createUpdateMenu saves in two passes so that new nodes can
 * name other new nodes as parents by their client-side ids.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.security.MenuItem;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.MenuNode;
import com.mivirel.reporting.event.CommonEventRegister;
import com.mivirel.reporting.event.EventBuilder;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.build.translator.util.SecurityAssociationAuditUtil;
import com.mivirel.reporting.repositories.MenuItemRepository;
import com.mivirel.reporting.repositories.RoleRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MenuService {

    private final Logger logger = LoggerFactory.getLogger(MenuService.class);
    @Autowired
    MenuItemRepository menuItemRepository;
    @Autowired
    RoleRepository roleRepository;

    @Autowired
    private CommonEventRegister commonEventRegister;

    /**
     * Any child of type PAGE is forced to be a leaf, even if it has children of its own.
     */
    public List<MenuNode> getModuleChildren(Long id) {
        MenuItem moduleItem = menuItemRepository.getOne(id);
        List<MenuItem> moduleChildren = moduleItem.getChildren();
        List<MenuNode> list = new ArrayList<>();
        for (MenuItem menuItem : moduleChildren) {
            MenuNode menuNode = new MenuNode();
            updateEntityToDTO(menuItem, menuNode);
            boolean isLeaf = menuNode.isLeaf() || "PAGE".equals(menuItem.getMenuType());
            menuNode.setLeaf(isLeaf);
            list.add(menuNode);
        }
        return list;
    }

    public List<INode> getModules() {
        MenuItem rootMenu = menuItemRepository.findOneByName("ROOT");
        List<MenuItem> modules = null;
        if (rootMenu != null) {
            modules = rootMenu.getChildren();
        }
        List<INode> list = new ArrayList<>();
        for (MenuItem menuItem : modules) {
            MenuNode menuNode = new MenuNode();
            updateEntityToDTO(menuItem, menuNode);
            list.add(menuNode);
        }
        return list;
    }

    /**
     * A positive id updates the stored item. An id of zero or less creates a new item only when
     * both name and text are non-empty; otherwise IllegalStateException is thrown. A non-numeric
     * id throws NumberFormatException from parseLong.
     */
    public INode createUpdateMenu(MenuNode aMenuNode) {
        if (aMenuNode == null) {
            return null;
        }
        Long menuId = Long.parseLong(aMenuNode.getId());
        MenuNode node = new MenuNode();
        MenuItem tMenu = null;
        if (menuId > 0) {
            tMenu = menuItemRepository.getOne(menuId);
        } else if (StringUtils.isNotEmpty(aMenuNode.getName()) && StringUtils.isNotEmpty(aMenuNode.getText())) {
            tMenu = new MenuItem();
        }
        if (tMenu == null) {
            throw new IllegalStateException("tMenu is null");
        }
        updateDTOToEntity(tMenu, aMenuNode);
        // The returned DTO is filled from the entity before save runs.
        updateEntityToDTO(tMenu, node);
        logger.debug("Changed Information for menu: {}", tMenu);
        menuItemRepository.save(tMenu);
        return node;
    }


    /**
     * An item is skipped when its parent is also in the request, so only the topmost selected
     * items are passed to deleteAll. The probe node carries only the parent id, so this lookup
     * depends on MenuNode.equals matching on id. Non-positive ids are ignored.
     */
    public void deleteMenu(List<MenuNode> aMenuNodes) {
        List<MenuItem> menus = new ArrayList<>();
        MenuItem menu;
        for (MenuNode menuNode : aMenuNodes) {
            Long menuId = Long.parseLong(menuNode.getId());
            String parentId = menuNode.getParentId();
            if (menuId > 0) {
                MenuNode parentNode = new MenuNode();
                parentNode.setId(parentId);
                if (!aMenuNodes.contains(parentNode)) {
                    menu = menuItemRepository.getOne(menuId);
                    menus.add(menu);
                }
            }

        }
        menuItemRepository.deleteAll(menus);
    }

    private void updateEntityToDTO(MenuItem menu, MenuNode node) {
        // A node with no children is a leaf, except that a MODULE is never a leaf here.
        boolean isLeaf = menu.getChildren() == null || menu.getChildren().size() <= 0;
        if ("MODULE".equals(menu.getMenuType())) {
            isLeaf = false;
        }
        node.setId("" + menu.getId());
        node.setLeaf(isLeaf);
        node.setText(menu.getLabel());
        node.setQtip(menu.getDescription());
        node.setName(menu.getName());
        node.setMenuKey(menu.getMenuKey());
        node.setDescription(menu.getDescription());
        node.setIframeURL(menu.getIframeUrl());
        node.setXtype(menu.getXtype());
        node.setIconCls(menu.getIconCls());
        node.setRenderedExpression(menu.getRenderedExpression());
        node.setDisabledExpression(menu.getDisabledExpression());
        node.setItemType(menu.getMenuType());
        node.setAllowDrag(true);
        node.setPermissionType(menu.getType());
        MenuItem parent = menu.getParent();
        if (parent != null) {
            node.setParentId("" + parent.getId());
        }
        // Non-leaf nodes keep MenuNode's default checked value.
        if (isLeaf) {
            node.setChecked(false);
        }
    }

    /**
     * This mutates the caller's DTO: an empty parent id becomes "0", and "root" is parsed as 0. A
     * parent of 0 leaves the entity's parent untouched, so an existing item keeps its old parent.
     * The menu key is the upper-cased name.
     */
    private void updateDTOToEntity(MenuItem menu, MenuNode node) {
        if (StringUtils.isEmpty(node.getParentId())) {
            node.setParentId("0");
        }
        Long parentId = Long.parseLong(StringUtils.equals(node.getParentId(), "root") ? "0" : node.getParentId());
        if (StringUtils.isNotEmpty(node.getId())) {
            Long id = Long.parseLong(node.getId());
            if (id > 0) {
                menu.setId(id);
            }
        }

        if (StringUtils.isNotEmpty(node.getName())) {
            menu.setName(node.getName());
            menu.setMenuKey(node.getName().toUpperCase());
        }
        if (StringUtils.isNotEmpty(node.getText())) {
            menu.setLabel(node.getText());
        }
        menu.setDescription(node.getDescription());
        menu.setIconCls(node.getIconCls());
        menu.setIframeUrl(node.getIframeURL());
        menu.setXtype(node.getXtype());
        menu.setType(node.getPermissionType());
        // The type is derived, never read from the DTO: with neither xtype nor iframe URL the item
        // is a MODULE, otherwise a PAGE.
        if (node.getXtype() == null && node.getIframeURL() == null) {
            menu.setMenuType("MODULE");
        } else {
            menu.setMenuType("PAGE");
        }

        menu.setRenderedExpression(node.getRenderedExpression());
        menu.setDescription(node.getDescription());
        if (parentId > 0) {
            MenuItem parent = menuItemRepository.getOne(parentId);
            menu.setParent(parent);
        }
    }

    public List<INode> getRoleBasedMenus(Long roleId) {
        Role temp = roleRepository.getOne(roleId);
        Set<MenuItem> roleMenus = temp.getMenuItems();
        // touch the collection so its items are loaded
        roleMenus.size();
        List<INode> list = new ArrayList<INode>();
        for (MenuItem menuItem : roleMenus) {
            MenuNode menuNode = new MenuNode();
            updateEntityToDTO(menuItem, menuNode);
            list.add(menuNode);
        }
        return list;
    }

    /**
     * Builds the whole tree under ROOT, with each node's checked flag showing whether the role
     * holds it.
     */
    public List<INode> getAllModulesByRoleId(Long roleId) {
        MenuItem rootMenu = menuItemRepository.findOneByName("ROOT");
        List<MenuItem> modules = null;
        if (rootMenu != null) {
            modules = rootMenu.getChildren();
        }
        List<INode> rlist = getRoleBasedMenus(roleId);
        return getChildern(rlist, modules);
    }


    /**
     * Recurses depth-first, building children before their parent node. It expects getChildren()
     * to be non-null on every item.
     */
    private List<INode> getChildern(List<INode> rlist, List<MenuItem> modules) {
        List<INode> nodes = new ArrayList<>();
        for (MenuItem menuItem : modules) {
            List<INode> children = new ArrayList<>();
            if (!menuItem.getChildren().isEmpty()) {
                children = getChildern(rlist, menuItem.getChildren());
            }
            MenuNode menuNode = new MenuNode();
            updateEntityToDTO(menuItem, menuNode);
            if (CollectionUtils.isNotEmpty(children)) {
                menuNode.setChildren(children);
                if (menuItem.getMenuType().equals("MODULE")) {
                    menuNode.setChecked(null);
                }
            } else {
                // A node with no children is marked leaf here, which overrides the MODULE rule in
                // updateEntityToDTO.
                menuNode.setLeaf(true);
            }
            // The final checked value is membership in the role's list, using MenuNode.equals.
            // When the role has no menus, every node is unchecked.
            if (CollectionUtils.isNotEmpty(rlist)) {
                menuNode.setChecked(rlist.contains(menuNode));
            } else {
                menuNode.setChecked(false);
            }
            nodes.add(menuNode);
        }
        return nodes;
    }

    /**
     * Unlike getChildern, this leaves checked at the converter's value when the role has no menus.
     */
    public List<INode> getChildrenByRoleId(Long id, Long roleId) {
        MenuItem moduleItem = menuItemRepository.getOne(id);
        List<MenuItem> moduleChildren = moduleItem.getChildren();
        List<INode> list = new ArrayList<INode>();
        List<INode> rlist = getRoleBasedMenus(roleId);
        for (MenuItem menuItem : moduleChildren) {
            MenuNode menuNode = new MenuNode();
            updateEntityToDTO(menuItem, menuNode);
            if (CollectionUtils.isNotEmpty(rlist)) {
                menuNode.setChecked(rlist.contains(menuNode));
            }
            list.add(menuNode);
        }
        return list;
    }

    public Role mapMenusToRole(Long roleId, List<MenuNode> menuNodes) {
        Role tempRole = roleRepository.getOne(roleId);
        Set<MenuItem> menus = new HashSet<>();
        MenuItem tmenuItem;
        for (MenuNode tMenu : menuNodes) {
            // Each DTO becomes a new MenuItem holding the node's id. Duplicate handling in the set
            // therefore depends on MenuItem.equals and hashCode.
            tmenuItem = new MenuItem();
            updateDTOToEntity(tmenuItem, tMenu);
            menus.add(tmenuItem);
        }

        List<MenuItem> allMenuItems = menuItemRepository.findAll();
        // The audit builders must be computed from the role's current items before setMenuItems
        // replaces them, or the before-state would be lost. The events are registered only after
        // the save.
        List<EventBuilder<?>> builders = prepareAuditContext(tempRole,tempRole.getMenuItems(),menus,allMenuItems);
        tempRole.setMenuItems(menus);
        roleRepository.save(tempRole);

        commonEventRegister.register(builders);

        return tempRole;
    }

    private List<EventBuilder<?>> prepareAuditContext(Role beforeRole, Set<MenuItem> beforeMenuItems, Set<MenuItem> afterMenuItems, List<MenuItem> allMenuItems){


        List<EventBuilder<?>>  builders =  new ArrayList<>();

        // Any error while building audit events is logged and swallowed. The builders added so far
        // are returned, and the role update still goes ahead.
        try{
            SecurityAssociationAuditUtil.populatePermissionAssociationAuditBuilders(beforeRole,beforeMenuItems,afterMenuItems, allMenuItems, AuditActionType.PERMISSION,"Role",builders);
        }catch (Exception exception){
            logger.error("Error while preparing menu item association audit context " ,exception);
        }

         return builders;
    }

    /**
     * getModules loads ROOT again to attach its modules as children. The wrapper's text is
     * replaced with a fixed label and shown expanded.
     */
    public List<MenuNode> getRootMenuNode() {
        MenuItem rootmenu = menuItemRepository.findOneByName("ROOT");
        List<MenuNode> topNodes = new ArrayList<>();
        MenuNode temp = new MenuNode();
        updateEntityToDTO(rootmenu, temp);
        List<INode> children = getModules();
        temp.setChildren(children);
        temp.setExpanded(true);
        temp.setText("Menu Root");
        topNodes.add(temp);
        return topNodes;
    }

    /**
     * First pass: every node is saved. A null or non-numeric id (parsed as -1) marks a new item,
     * while zero and positive ids load the stored one. For each new item, the generated id is
     * stored in idMap under its parsed client id. Example: a node "-3" saved with generated id 57
     * adds -3→57.
     */
    public List<MenuNode> createUpdateMenu(List<MenuNode> aMenuNodes) {
        MenuItem menuItem;
        Long id;
        Map<Long, Long> idMap = new HashMap<>();
        List<MenuNode> returnnodes = new ArrayList<>();
        //Save all nodes, remembering the generated ids of new ones
        for (MenuNode menuNode : aMenuNodes) {
            menuItem = null;
            String menuId = menuNode.getId();
            try {
                id = menuId != null ? Long.valueOf(Long.parseLong(menuId)) : null;
            } catch (NumberFormatException e) {
                id = -1L;
                logger.debug("id is " +menuId, e);
            }
            if (id != null && id >= 0L) {
                menuItem = menuItemRepository.getOne(id);
            }else{
                menuItem = new MenuItem();
            }
            updateDTOToEntity(menuItem, menuNode);
            menuItem = menuItemRepository.save(menuItem);
            if(id == null || id<0){
                idMap.put(id,menuItem.getId());
            }

        }
        //Assign the parents
        for (MenuNode menuNode : aMenuNodes) {

            String menuId = menuNode.getId();
            id = null;
            menuItem = null;
            try {
                id = menuId != null ? Long.valueOf(Long.parseLong(menuId)) : null;
            } catch (NumberFormatException e) {
                id = -1L;
                logger.debug("id is " +menuId, e);
            }
            String parentId = menuNode.getParentId();
            // Second pass: only new nodes that carry a parent id are linked. Existing items are
            // just reloaded for the response.
            if ((id == null || id < 0L) && parentId != null) {
                id = idMap.get(id);
                menuItem = menuItemRepository.getOne(id);
                Long parrentIdFrom = null;
                Long savedParrentId = null;
                try {
                    parrentIdFrom = parentId != null ? Long.valueOf(Long.parseLong(parentId)) : null;
                } catch (NumberFormatException e) {
                    parrentIdFrom = -1L;
                    logger.debug("id is " +parentId, e);
                }
                // A negative parent id names another new node and resolves through idMap. Example:
                // child "-5" with parent "-3" resolves to 57. A non-negative parent id is used as
                // stored.
                if (parrentIdFrom < 0L) {
                    savedParrentId = idMap.get(parrentIdFrom);
                } else {
                    savedParrentId = parrentIdFrom;
                }
                // A parent id of 0 (set in the first pass for a node sent without one) links no parent.
                if (savedParrentId != null && savedParrentId > 0L) {
                    // Both sides of the relation are set, the parent's children list and the
                    // child's parent, before the parent is saved.
                    MenuItem parent = menuItemRepository.getOne(savedParrentId);

                    List<MenuItem> children = parent.getChildren();
                    if (children == null) {
                        children = new ArrayList<>();
                    }
                    children.add(menuItem);
                    parent.setChildren(children);

                    menuItem.setParent(parent);

                    menuItemRepository.save(parent);
                }

            } else {
                menuItem = menuItemRepository.getOne(id);
            }
            // The incoming node objects are overwritten with stored values and returned. New nodes
            // thus come back with their generated ids in place of the client-side ones.
            updateEntityToDTO(menuItem, menuNode);
            returnnodes.add(menuNode);
        }




        return returnnodes;
    }

}
