/*
 * Spring LDAP mapper that turns one directory entry's attributes into a new activated User whose
 * login is the uid value and whose single role is named after the cn value.
 */
package com.mivirel.reporting.security;

import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;

import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.springframework.ldap.core.AttributesMapper;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

public class LdapUserAttributeMapper implements AttributesMapper<User> {
    @Override
    public User mapFromAttributes(Attributes attributes) throws NamingException {
        User ldapUser = new User();
        Role role = new Role();
        Set<Role> ldapRole = new HashSet<>();
        PasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

        // Attributes.get returns null for an absent attribute, so an entry without cn or uid fails
        // with NullPointerException here or below; each value is cast to String.
        role.setName((String) attributes.get("cn").get());
        role.setDescription("user role");
        ldapRole.add(role);

        ldapUser.setLogin((String) attributes.get("uid").get());
        ldapUser.setRoles(ldapRole);
        ldapUser.setActivated(Boolean.TRUE);
        ldapUser.setPassword(passwordEncoder.encode("admin"));
        return ldapUser;
    }
}
