/*
 * Resolves the Orbit user for a launch from an external system, given the request domain, the user
 * name and the Authority the launch matched. When the launch's auth type equals the authority's
 * authentication type, the user is looked up by login and synced through
 * orbitLaunchSecurityService if it is missing or if the authority syncs on login. Otherwise the
 * login is tried first, and then each user's JSON auth-username pool is searched under a key
 * derived from the authority's authorizations. The license for the domain is fetched up front and
 * passed to any sync.
 */
package com.mivirel.reporting.web.controllers.launchers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.domain.session.IUserSessionStoreService;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.OrbitAuthenticationFailedException;
import com.mivirel.reporting.security.token.auth.JotAuthTokenProvider;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;
import com.mivirel.reporting.services.exceptions.UserExceededException;
import com.mivirel.reporting.web.controllers.AbstractController;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AbstractLaunchController extends AbstractController {

	/**
	 * This property of an AuthorityDetail holds the name of an entry in the authority's
	 * authentication properties, and that entry's value is the key used inside each user's
	 * auth-username pool.
	 */
	private static final String CTX_ROLE_AUTH_NAME_KEY = "CTX_ROLE_AUTH_NAME_KEY";

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractLaunchController.class);

	@Autowired
	private UserService userService;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private JotAuthTokenProvider authTokenProvider;

	@Autowired
	private IUserSessionStoreService userSessionStoreService;

	@Autowired
	private ObjectMapper mapper;

	@Value("${orbit.token.auth.jot.expire.time:20}")
	private int jwtTokenValidity;

	/**
	 * 
	 * @param domain    - Domain
	 * @param userName  - ERP User
	 * @param authority - Authority the user belongs to
	 * @param authType  - Authentication type of the launch
	 * @return User
	 */
	public User getAuthUser(String domain, String userName, Authority authority, String authType)
			throws DataSourceConnectionFailedException, UserExceededException, NameAlreadyExistException,
			OrbitAuthenticationFailedException {
		User user = null;
		LicenseObject license = orbitLaunchSecurityService.getLicense(domain);
		LOGGER.info("ERP Launch came with authority type {}", authority.getAuthentication().getAuthType());
		// The comparison is case-sensitive. For example, OracleERPLaunchController passes
		// "OracleErp", so only an authority whose authentication type is exactly "OracleErp" takes
		// this direct path.
		if (authType.equals(authority.getAuthentication().getAuthType())) {
			user = userRepository.findOneByLoginIgnoreCaseAndAuthority(userName, authority);
			// An existing user is also re-synced when syncOnLogin is true, so the stored record is
			// refreshed on every such launch.
			if (user == null || authority.getSyncOnLogin()) {
				user = orbitLaunchSecurityService.syncUser(userName, authority.getId(), license);
			}
		} else {
			LOGGER.info("finding user with username from URL in the NON authority");
			// In this branch, a user found directly by login is returned as stored and is never
			// synced.
			user = userRepository.findOneByLoginIgnoreCaseAndAuthority(userName, authority);
			if (user == null) {
				LOGGER.debug("user with same name not found, checking with keys in authorizations");
				String userNameKey = getUserNameKey(authority);
				// This may still be null, and the caller treats null as an unknown user.
				user = getNonAuthUserBasedOnKey(userName, authority, license, userNameKey);
			}
		}
		return user;
	}

	/**
	 * Scans every user of the authority and parses each non-blank authUsernamePool as a JSON
	 * object. A user matches when the pool value under userNameKey equals userName, ignoring case,
	 * and the first match wins. For example, pool {"EBS_USER":"JSMITH"} with key "EBS_USER"
	 * matches user name "jsmith". A null userNameKey matches nothing, because parsed JSON keys are
	 * strings.
	 */
	private User getNonAuthUserBasedOnKey(String userName, Authority authority, LicenseObject license,
			String userNameKey)
			throws DataSourceConnectionFailedException, UserExceededException, NameAlreadyExistException,
			OrbitAuthenticationFailedException {
		User user = null;
		List<User> authorityUsers = userRepository.findAllByAuthority(authority);
		LOGGER.debug("Number of users [{}] from authority {}", authorityUsers.size(), authority.getAuthKey());
		for (User nonAuthUser : authorityUsers) {
			if (StringUtils.isNotBlank(nonAuthUser.getAuthUsernamePool())) {
				Map<String, String> authUsernamePool;
				try {
					LOGGER.debug("Auth user name pool string {}", nonAuthUser.getAuthUsernamePool());
					authUsernamePool = mapper.readValue(nonAuthUser.getAuthUsernamePool(), Map.class);
					if (authUsernamePool.containsKey(userNameKey) && authUsernamePool.get(userNameKey) != null) {
						if (userName.equalsIgnoreCase(authUsernamePool.get(userNameKey))) {
							LOGGER.debug("User found {}", nonAuthUser.getLogin());
							// Boolean.TRUE.equals treats a null syncOnLogin as false, so such an
							// authority returns the stored user unchanged.
							if (Boolean.TRUE.equals(authority.getSyncOnLogin())) {
								LOGGER.debug("Going for user sync {}", nonAuthUser.getLogin());
								// The sync uses the stored login of the matched user, not the user
								// name from the launch.
								user = orbitLaunchSecurityService.syncUser(nonAuthUser.getLogin(), authority.getId(), license);
								break;
							} else {
								user = nonAuthUser;
								break;
							}
						}
					}
				} catch (JsonProcessingException e) {
					LOGGER.warn("EATN: {}", e.getMessage());
				}
			}
		}
		return user;
	}


	/**
	 * Resolves the pool key through two lookups. For example, an authorization property
	 * CTX_ROLE_AUTH_NAME_KEY -> "userField" together with the authentication property "userField"
	 * -> "EBS_USER" returns "EBS_USER". The result is null when there are no authorizations, when
	 * no detail carries the key, or when the authentication properties lack the mapped entry. Both
	 * values are cast to String.
	 */
	private String getUserNameKey(Authority authority) {
		String userNameKey = null;

		List<AuthorityDetail> authorizations = authority.getAuthorizations();
		if (authorizations != null && !authorizations.isEmpty()) {
			for (AuthorityDetail authorityDetail : authorizations) {
				if (authorityDetail.getProperties() != null) {
					if (authorityDetail.getProperties().containsKey(CTX_ROLE_AUTH_NAME_KEY)
							&& authorityDetail.getProperties().get(CTX_ROLE_AUTH_NAME_KEY) != null) {
						String authorizationKey = (String) authorityDetail.getProperties().get(CTX_ROLE_AUTH_NAME_KEY);
						LOGGER.debug("Authorization mapped Key {}", authorizationKey);
						if (authority.getAuthentication().getProperties() != null
								&& authority.getAuthentication().getProperties().containsKey(authorizationKey)
								&& authority.getAuthentication().getProperties().get(authorizationKey) != null) {
							userNameKey = (String) authority.getAuthentication().getProperties().get(authorizationKey);
							LOGGER.debug("User Name Key found {}", userNameKey);
						}
						// only the first authorization carrying the mapped key is considered
						break;
					}
				}
			}

		}
		return userNameKey;
	}



}
