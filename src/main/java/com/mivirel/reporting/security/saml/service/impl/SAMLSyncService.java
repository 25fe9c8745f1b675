/*
 * Reconciles the stored users of a SAML authority with users fetched from the IdP through the
 * inherited getIdPUsersList, matching each IdP user to stored users by case-insensitive login. For
 * each match, the requested fields are applied, and every stored user with no IdP counterpart is
 * deactivated. No explicit save appears; the changes are made on entities loaded inside the
 * transaction and rely on it to flush them. Any positive id returns true, even when the authority
 * is not SAML or no users come back; a null or non-positive id returns false.
 */
package com.mivirel.reporting.security.saml.service.impl;

import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.SamlAuthDefinition;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.AuthorityRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.saml.service.ISAMLSyncService;
import com.mivirel.reporting.security.saml.service.client.IdPUser;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service layer to sync the SAML IdP users with ORBIT application users.
 * <p>
 * The service activates / deactivates the users of a SAML SSO authority.
 */
@Service
public class SAMLSyncService extends AbstractSAMLSyncService implements ISAMLSyncService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SAMLSyncService.class);

	@Autowired
	private AuthorityRepository authorityRepository;

	@Autowired
	private UserRepository userRepository;

	@Override
	@Transactional
	public boolean syncUserAttributesByStatus(Long authorityId, List<String> attributes, List<String> fields, boolean active) throws IOException {
		if (authorityId != null && authorityId > 0) {
			LOGGER.info(
					"Syncing SAML IdP user attributes to ORBIT users of authority : [{}], user attributes : {} and updating ORBIT user fields : {}",
					authorityId, attributes, fields);
			LOGGER.info("User attributes sync filtering users by active status with : [{}]", active);
			Authority authority = authorityRepository.getOne(authorityId);
			if (authority != null) {
				// authority.getName() is evaluated even when debug logging is off, so a lazy
				// reference to a missing id fails here.
				LOGGER.debug("Authority found in SSO user sync with id : [{}] and name : [{}]", authorityId,
						authority.getName());
				AuthorityDetail authorityDetail = authority.getAuthentication();
				// Check if the authority is SAML based only then the option
				// should make sense
				if (authorityDetail != null && authorityDetail.getAuthorityDefinition() instanceof SamlAuthDefinition) {
					LOGGER.debug("User attribute sync is going to start for SAML SSO authority : [{}]", authorityId);
					Map<String, Object> properties = authorityDetail.getProperties();
					LOGGER.debug("Authority properties : [{}] found of auth id : [{}]", properties, authorityId);
					// The active flag filters which IdP users are returned; properties carry the
					// authority's connection settings to the fetch.
					List<IdPUser> users = getIdPUsersList(properties, attributes, active, authorityId);
					if (CollectionUtils.isNotEmpty(users)) {
						LOGGER.info("SAML user sync returned users with size : [{}]", users.size());
						users.forEach(user -> {
							LOGGER.info("Username from IdP is : [{}]", user.getUserName());
						});
						List<User> authorityUsers = userRepository.findAllByAuthority(authority);
						// Nested loops: every IdP user is compared with every stored user. For
						// example, with IdP users [alice, bob], stored users [Alice, carol],
						// fields ["active"] and active true, Alice is activated, carol is
						// deactivated once per IdP user, and bob is left alone because no user is
						// created.
						users.forEach(user -> {
							if (CollectionUtils.isNotEmpty(authorityUsers)) {
								LOGGER.debug("Authority users exist with authority id : [{}]", authorityId);
								authorityUsers.forEach(authorityUser -> {
									// check for user exist with same user
									// name in
									// authority users
									if (authorityUser.getLogin().equalsIgnoreCase(user.getUserName())) {
										LOGGER.info(
												"SAML sync service user exist as authority user with login : [{}] and authority id : [{}]",
												authorityUser.getLogin(), authorityId);
										// now sync the attribute with user
										// fields
										if (CollectionUtils.isNotEmpty(fields)) {
											fields.forEach(field -> {
												LOGGER.debug("Syncing SAML user with the user attribute field : [{}]",
														field);
												// Field names match case-insensitively; any name
												// other than active or login is ignored.
												if (field.equalsIgnoreCase("active")) {
													authorityUser.setActivated(active);
												} else if (field.equalsIgnoreCase("login")) {
													// The match was case-insensitive, so this can only
													// change the case of the login, such as "Alice" to
													// "alice".
													authorityUser.setLogin(user.getUserName());
												}
											});
										} else {
											LOGGER.info("Fields to sync with SAML users is empty");
										}
										// Logged after every match, even when "active" was not
										// among the fields and activation did not change.
										LOGGER.info("User : [{}] active state changed to : [{}]",
												authorityUser.getLogin(), active ? "ACTIVATED" : "DEACTIVATED");

									} else {
										// This deactivation ignores both fields and active. When
										// active is false, the IdP list holds only inactive users,
										// so stored users absent from that list are deactivated
										// too.
										if (users.stream().noneMatch(
												idpUser -> authorityUser.getLogin().equalsIgnoreCase(idpUser.getUserName()))) {
											authorityUser.setActivated(false);
										}
										LOGGER.info(
												"SAML SSO user : [{}] does not exist with authority user name : [{}]",
												user.getUserName(), authorityUser.getLogin());
									}
								});
							} else {
								LOGGER.debug("Authority users does not exist with authority id : [{}]", authorityId);
							}
						});
					} else {
						LOGGER.debug("SAML sync users does not exist with authority id : [{}]", authorityId);
					}
					LOGGER.info(
							"Syncing completed of SAML IdP user attributes to ORBIT users of authority : [{}], user attributes : {} and updating ORBIT user fields : {}",
							authorityId, attributes, fields);
				} else {
					LOGGER.warn("User sync not happended because input authority is not SAML");
				}
			}
			return true;
		} else {
			LOGGER.warn("Authority cannot be empty for SAML user sync.");
		}
		return false;
	}

}
