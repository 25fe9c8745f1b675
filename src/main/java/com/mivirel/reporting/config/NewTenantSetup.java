package com.mivirel.reporting.config;

import com.mivirel.reporting.domain.JdbcDriverInfo;
import com.mivirel.reporting.domain.metaobjects.report.Preference;
import com.mivirel.reporting.domain.security.MenuItem;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;

import java.util.List;
import java.util.Set;

/**
 * The contents of META-INF/new_tenant_setup.xml (root element "root"), read with XStream by
 * TenantService.createDefaultSecurityData when a tenant is created: the default roles, the admin
 * user, the menu tree, the JDBC drivers and the preferences of the new tenant. The lists are
 * implicit collections, so their elements sit directly under the root.
 */
public class NewTenantSetup {

    private Set<Role> roles;

    private User defaultAdminUser;

    private List<MenuItem> menus;

    private List<JdbcDriverInfo> jdbcDriverInfo;

    private List<Preference> preference;

    public Set<Role> getRoles() {
        return roles;
    }

    public User getDefaultAdminUser() {
        return defaultAdminUser;
    }

    public List<MenuItem> getMenus() {
        return menus;
    }

    public List<JdbcDriverInfo> getJdbcDriverInfo() {
        return jdbcDriverInfo;
    }

    public List<Preference> getPreference() {
        return preference;
    }
}
