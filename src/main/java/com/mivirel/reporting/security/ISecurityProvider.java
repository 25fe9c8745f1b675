/*
 * Extends authentication with lookups against the same source: user names matching a pattern, user
 * records for given names, and the roles of a user.
 */
package com.mivirel.reporting.security;

import java.util.List;
import java.util.Map;

public interface ISecurityProvider extends IAuthenticationProvider {

    public List<String> getUserNames(Object source, String pattern, Map<String, Object> properties);

    public List<AuthorityUser> getUsers(Object source, List<String> userNames, Map<String, Object> properties);

    public List<AuthorityRole> getRoles(Object source, Object user, Map<String, Object> properties) throws OrbitAuthenticationFailedException;


}
