/*
 * Repository for menu items, queried as top-level items, by name, by key or by menu type.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.security.MenuItem;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MenuItemRepository extends JpaRepository<MenuItem, Long> {

    /**
     * Items with no parent are the top level of the menu.
     */
    List<MenuItem> findByParentIsNull();

    MenuItem findOneByName(String name);

    List<MenuItem> findByMenuType(String menuType);

    /**
     * Matches items whose type is any of the listed types.
     */
    List<MenuItem> findByMenuTypeIn(List<String> menuTypes);

    MenuItem findOneByMenuKey(String menuKey);

}
