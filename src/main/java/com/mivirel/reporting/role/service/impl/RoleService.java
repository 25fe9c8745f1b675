/*
 * Looks up roles through RoleRepository, either all roles of an authority or one role by name
 * within an authority. When a named role is not found, it builds a new Role instead of returning
 * null and does not save it. Both public methods run inside a transaction.
 */
package com.mivirel.reporting.role.service.impl;

import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.role.AbstractRoleService;
import com.mivirel.reporting.role.service.IRoleService;

import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class will contains all the exportable methods to use.
 * 
 *
 */
@Service
public class RoleService extends AbstractRoleService implements IRoleService {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(RoleService.class);

    @Autowired
    private RoleRepository roleRepository;

    @Override
    @Transactional
    public Role findRoleByNameAndAuthority(final String name, AuthorityDetail authorityDetail) {
        Role role = null;
        // A blank name or a null authority skips the lookup. The fallback below checks the same
        // condition, so in that case the method returns null.
        if (StringUtils.isNotBlank(name) && authorityDetail != null) {
            role = roleRepository.findByNameIgnoreCaseAndAuthority(name, authorityDetail);
        }
        if (role != null) {
            LOGGER.info("Role : [{}] is found with authority name : [{}]. Role Id : [{}]", name,
                    authorityDetail.getName(), role.getId());
        }
        // For the name "Admin" with no stored match, this returns a new Role whose name and auth
        // role key are both "Admin", tied to the given authority.
        if (role == null && StringUtils.isNotBlank(name) && authorityDetail != null) {
            LOGGER.info("Role : [{}] is not found with authority name : [{}]", name, authorityDetail.getName());
            role = new Role();
            role.setAuthority(authorityDetail);
            role.setName(name);
            role.setAuthRoleKey(name);
            role.setDescription("Description of " + authorityDetail.getName() + " authority for role name " + name);
            LOGGER.info("Role : [{}] with authority name : [{}] initialization is done for persist", name,
                    authorityDetail.getName());
        }
        return role;
    }

    @Override
    @Transactional
    public Set<Role> findAllByAuthority(AuthorityDetail authorityDetail) {
        // A null authority gives null rather than an empty set, so callers must check for null.
        if (authorityDetail == null) {
            LOGGER.warn("Empty authority passed for authority roles fetch");
            return null;
        }
        Set<Role> roles = roleRepository.findByAuthority(authorityDetail);
        // The debug check avoids walking the set when debug logging is off. An empty or null
        // result is not logged and is returned as it is.
        if (CollectionUtils.isNotEmpty(roles) && LOGGER.isDebugEnabled()) {
            roles.forEach(role -> LOGGER.debug("Authority roles found for authority : [{}] and role name : [{}]",
                    authorityDetail.getName(), role.getName()));
        }
        return roles;
    }

}
