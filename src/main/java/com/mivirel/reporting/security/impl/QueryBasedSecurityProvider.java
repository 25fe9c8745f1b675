/*
 * Rejects every authentication attempt and answers every user-name, user and role lookup with
 * null, under the bean name "QueryBased".
 */
package com.mivirel.reporting.security.impl;

import com.mivirel.reporting.security.AuthorityRole;
import com.mivirel.reporting.security.AuthorityUser;
import com.mivirel.reporting.security.ISecurityProvider;
import com.mivirel.reporting.security.OrbitAuthenticationFailedException;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;

@Component("QueryBased")
public class QueryBasedSecurityProvider implements ISecurityProvider {
	private final Logger logger = LoggerFactory.getLogger(QueryBasedSecurityProvider.class);

	@Override
	public void authenticate(Object conn, Map<String, Object> parameters)
			throws BadCredentialsException, OrbitAuthenticationFailedException {
		// The throw happens before conn or parameters are touched, so both may be null.
		logger.debug("Querybased authentication.");
		// no query or connection reaches this provider to check the credentials with, so none pass
		throw new BadCredentialsException("Query based authentication cannot verify the credentials");
	}

	@Override
	public List<String> getUserNames(Object conn, String likeUserName, Map<String, Object> parameters) {
		// All three lookups return null, not empty lists, so callers must check for null before
		// iterating.
		return null;
	}

	@Override
	public List<AuthorityUser> getUsers(Object conn, List<String> userNames, Map<String, Object> parameters) {
		return null;
	}
	
	@Override
	public List<AuthorityRole> getRoles(Object conn, Object authUserId, Map<String, Object> parameters) {
		return null;
	}
}
