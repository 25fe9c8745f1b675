package com.mivirel.reporting.role.service;

import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.Role;

import java.util.Set;

/**
 * This is an interface, will contain common API calls needed for
 * 
 * Role module
 *
 */
public interface IRoleService {

    /**
     * The implementation here returns a new, unsaved Role when no stored one matches, and null for
     * blank input.
     */
    Role findRoleByNameAndAuthority(final String roleName, final AuthorityDetail authorityDetail);

    Set<Role> findAllByAuthority(final AuthorityDetail authorityDetail);
}
