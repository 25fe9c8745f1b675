/*
 * Turns a SAML credential from the identity provider into the application's logged-in user. It
 * finds the authority set up for that IdP, then finds or creates the local user. It may refresh
 * the user's roles and profile, and places the result in the Spring Security context. The tenant
 * and domain come from this service provider's entity id. The authority comes from the tenant's
 * IdP metadata URL or, failing that, from the IdP's entity id. A missing authority or a clash with
 * an existing user ends in UsernameNotFoundException, which refuses the login.
 */
package com.mivirel.reporting.security.saml.service.impl;

import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.AuthorityRepository;
import com.mivirel.reporting.repositories.TenantRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.role.service.IRoleService;
import com.mivirel.reporting.security.CustomUserDetails;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.security.saml.SAMLUserDetails;
import com.mivirel.reporting.security.saml.service.AbstractSAMLAuthorityService;
import com.mivirel.reporting.services.SecurityService;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;
import com.mivirel.reporting.web.controllers.AuthorityHelper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.saml.userdetails.SAMLUserDetailsService;
import org.springframework.stereotype.Service;

@Service
public class SAMLUserDetailsServiceImpl extends AbstractSAMLAuthorityService implements SAMLUserDetailsService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SAMLUserDetailsServiceImpl.class);

	@Autowired
	private UserService userService;

	@Autowired
	private SecurityService securityService;

	@Autowired
	private UserRepository userRepository;

	/**
	 * Resolves the authority id for an IdP, either by the tenant's metadata URL or by the IdP
	 * entity id.
	 */
	@Autowired
	private SAMLAuthorityService authorityService;
	
	@Autowired
	private AuthorityRepository authorityRepository;
	
	@Autowired
	private TenantRepository tenantRepository;
	
	@Autowired
	private IRoleService roleService;
	
	@Autowired
	private AuthorityHelper authorityHelper;

	/**
	 * Runs with the assertion's credential and returns the CustomUserDetails that becomes the
	 * principal; it is transactional, so its saves run within the one transaction.
	 */
	@Override
	@Transactional
	public Object loadUserBySAML(SAMLCredential samlCredential) throws UsernameNotFoundException {

		boolean syncOnLogin = false;
		Long authorityId = 0L;

		// The local entity id is this service provider's own, and the base-class helpers below
		// read the tenant and domain out of it.
		String serviceProviderEntityId = samlCredential.getLocalEntityID();
		String remoteIdPEntityId = samlCredential.getRemoteEntityID();

		LOGGER.info("SAML's service provider [SP] entity id = [{}]", serviceProviderEntityId);
		LOGGER.info("SAML's identity provider [IdP] entity id = [{}]", remoteIdPEntityId);

		final String tenant = getTenantFromSPEntity(serviceProviderEntityId);
		final String domain = getDomainNameFromSPEntity(serviceProviderEntityId);

		LOGGER.debug("Service provider tenant [{}] and domain [{}] of entity id = [{}]", tenant, domain,
				serviceProviderEntityId);

		String metadata = authorityService.getSAMLIdPMetadataUrl(tenant);

		LOGGER.info("SAML authority configured IdP metadata url [{}] of tenant [{}]", metadata, tenant);

		// When no metadata URL is known for the tenant, the authority is matched by the remote IdP
		// entity id instead; either lookup may yield null or a non-positive id.
		if (StringUtils.isBlank(metadata)) {
			LOGGER.info("IdP metadata URL is not found in local cache for tenant : [{}]", tenant);
			authorityId = authorityService.getAuthorityIdByIdPEntityId(remoteIdPEntityId);
			LOGGER.debug("Found authority id : [{}] using IdP entity id : [{}]", authorityId, remoteIdPEntityId);
		} else {
			authorityId = authorityService.getAuthorityIdByIdPMetadataUrl(metadata);
			LOGGER.debug("Found authority id : [{}] using IdP metadata URL : [{}]", authorityId, metadata);
		}
		
		Authority authority = null;
		// A null or non-positive id means no authority matches this IdP, for example one deleted
		// while the user was signing in at the IdP, so the login is refused before any user is
		// touched.
		if (null != authorityId && authorityId > 0) {
			authority = authorityRepository.getOne(authorityId);
			// syncOnLogin later decides whether an existing user's roles and profile are refreshed
			// from this login.
			syncOnLogin = authority.getSyncOnLogin();
		} else {
			LOGGER.warn(
					"Authority removed during the authentication for this IdP metadata = [{}] & domain = [{}] Please check SAML authority",
					remoteIdPEntityId, tenant);
			throw new UsernameNotFoundException("Authority removed during the authentication for this IdP metadata");
		}

		LOGGER.debug("Sync on login status : [{}] for authority : [{}] in SAML SSO", syncOnLogin, authority.getName());
		
		SAMLUserDetails samlUserDetails = new SAMLUserDetails(samlCredential);

		String firstName = samlCredential.getAttributeAsString("Firstname");
		String lastName = samlCredential.getAttributeAsString("Lastname");
		String email = samlCredential.getAttributeAsString("Email");
		LOGGER.info("Retrieved email from IdP is : [{}]", email);
		// Email falls back from the 'Email' attribute to 'EmailAddress'; both may be blank,
		// leaving email blank.
		if(StringUtils.isBlank(email)) {
			LOGGER.info("Retrieved empty email from IdP is : [{}]", email);
			email = samlCredential.getAttributeAsString("EmailAddress");
			LOGGER.info("Retrieved empty email from IdP and assigning 'EmailAddress' attribute to username for Orbit. Email is : [{}]", email);
		}
		String login = samlUserDetails.getUsername();
		LOGGER.info("Retrieved username from IdP is : [{}]", login);
		// Login is taken from the credential's username, then from the 'Login' attribute, and last
		// (below) from the email, so an IdP that sends only an email still yields a login.
		if(StringUtils.isBlank(login)) {
			LOGGER.info("Retrieved empty username from IdP is : [{}]", login);
			login = samlCredential.getAttributeAsString("Login");
			LOGGER.info("Retrieved empty username from IdP and assigning 'Login' attribute to username for Orbit. Username is : [{}]", login);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SAML user name is = [{}] and user's firstname = [{}]", samlUserDetails.getUsername(),
					firstName);
			LOGGER.debug("SAML user name is = [{}] and user's lastname = [{}]", samlUserDetails.getUsername(),
					lastName);
			LOGGER.debug("SAML user name is = [{}] and user's email = [{}]", samlUserDetails.getUsername(), email);
			LOGGER.debug("SAML user name is = [{}] and user's login = [{}]", samlUserDetails.getUsername(), login);
		}

		if (StringUtils.isBlank(login)) {
			LOGGER.info(
					"Login attribute not configured at IDP for current user. Hence explicitly marking login with current email [{}]",
					email);
			login = email;
		}
		boolean newUserFlag = false;
		// The lookup ignores case, so 'JDoe' from the IdP finds an existing 'jdoe'.
		User user = userRepository.findOneByLoginIgnoreCase(login);
		if (user == null) {
			LOGGER.info("User does not exist in Orbit with login : [{}] through SAML SSO flow. Hence importing user from SAML IdP : [{}]", login, metadata);
			// The new user gets the tenant whose short name came from the SP entity id, and the
			// authority resolved above.
			Tenant t = tenantRepository.findByShortName(tenant);
			
			User newUser = new User();
            newUser.setLogin(login);
            newUser.setFirstName(firstName);
            newUser.setLastName(lastName);
            newUser.setEmail(email);
            newUser.setTenant(t);
            newUser.setAuthority(authority);

            user = new User();
            // saveUser signals a duplicate name with NameAlreadyExistException, which here becomes
            // a refused login rather than a link to the existing account.
            try {
				user = userService.saveUser(newUser);
			} catch (NameAlreadyExistException e) {
				LOGGER.warn("User already exist in Orbit with login : [{}] for SAML SSO flow. IdP metadata URL : [{}]", login, metadata);
				throw new UsernameNotFoundException("User already exist in Orbit for SAML SSO");
			}
            // The saved user is activated and saved again, so a user created just in time can log
            // in at once.
            user.setActivated(true);
            userRepository.save(user);
            newUserFlag = true;
            LOGGER.debug("SAML SSO user is created successfully in Orbit with login : [{}]", login);   
		} else {
			LOGGER.debug("User : [{}] already provisioned through SAML SSO", login);
		}
		
		// An existing user may only log in through the authority it belongs to; one with another
		// authority, or with none (the default authority), is refused, so a SAML login does not
		// take over a local account of the same name.
		if( ! newUserFlag) {
			Authority existingAuthority = user.getAuthority();
			if(null != existingAuthority && ! existingAuthority.getId().equals(authorityId)) {
				LOGGER.warn("User : [{}] already exist in Orbit with different Authority id : [{}] for SAML SSO flow. IdP metadata URL : [{}]", login, existingAuthority.getName(), metadata);
				throw new UsernameNotFoundException("User already exist in Orbit for SAML SSO with different authority");
			} else if(null == existingAuthority) {
				LOGGER.warn("User : [{}] is already exist with same name in Orbit default authority", login);
				throw new UsernameNotFoundException("User is already exist with same name in Orbit default authority");
			} else {
				LOGGER.info("User : [{}] from current authority and previous authorities are same", login);
			}
		}

		// Roles are synced from the authority's authorizations for every new user and, with sync
		// on login, on each login; a failed data source connection is only logged, so the login
		// goes on with the roles the user already has.
		if (newUserFlag || syncOnLogin) {
			try {
				authorityHelper.syncUserRolesFromAuthorization(user, authority);
				LOGGER.info("Just in time user provision completed. Checking for roles sync from authorizations of this authority.");	
			} catch (DataSourceConnectionFailedException e) {
				LOGGER.error("SAML authority role sync from authorizations failed for the user : [{}]", login, e);
			}
		}

		// User is already provisioned & Sync on login is enabled
		if (!newUserFlag && syncOnLogin) {
			LOGGER.info("Sync on login enabled for user : [{}] in SAML Authority", user.getLogin());
			// Only existing users are refreshed here; new users already got these attributes when
			// they were created.
			user.setFirstName(firstName);
			user.setLastName(lastName);
			user.setEmail(email);
			userRepository.save(user);
			LOGGER.debug("SAML SSO user is synced successfully in Orbit with login : [{}]", login);
		}

		// The 'Group' attribute may be absent, giving null, which sizeIsEmpty below treats as
		// empty.
		String[] groups = samlCredential.getAttributeAsStringArray("Group");

		if (groups != null) {
			LOGGER.debug("Recieved SAML user roles : {} for user : [{}]", groups, samlUserDetails.getUsername());
		}

		// Group roles are only added to the user's current roles, never removed. A matched role
		// is stamped with this user and the current time only if it has no creation date yet.
		if (!CollectionUtils.sizeIsEmpty(groups)) {
			AuthorityDetail authorityDetail = authority.getAuthentication();
			Set<Role> roles = user.getRoles();
			for (String name : groups) {
				// Each group value is matched to a role by name within this authority's
				// authentication detail.
				Role role = roleService.findRoleByNameAndAuthority(name, authorityDetail);
				if (role.getCreatedDate() == null) {
					role.setCreatedBy(user.getId());
					role.setCreatedDate(new Date());
				}
				roles.add(role);
			}
			user.setRoles(roles);
			userRepository.save(user);
			LOGGER.info("SAML authority roles : {} added to user : [{}]", groups, login);
		}
		
		// The license is chosen by the domain from the SP entity id; a missing license is only
		// logged, and null is passed on to the permissions and the user details.
		LicenseObject licenseObject = getLicenseByDomain(domain);

		if (null == licenseObject) {
			LOGGER.warn("License object null for domain : [{}]", domain);
		}

		// The permission map, keyed by permission name, feeds both the granted authorities and the
		// user details.
		Map<String, Boolean> permissions = securityService.getUserPermissions(licenseObject, user.getId());
		LOGGER.debug("Permissions have been set on user object.");
		
        List<GrantedAuthority> authorities = SecurityUtils.buildSecurityGrantedAuthorities(user, permissions);
        UserDetails loggedInUser = new CustomUserDetails(user, authorities, licenseObject, permissions);
        // Credentials are null because the IdP has already authenticated the user; setting the
        // context makes this user current for the rest of the request as well as being returned.
        UsernamePasswordAuthenticationToken authentication =
                new UsernamePasswordAuthenticationToken(loggedInUser, null, authorities);
        SecurityContextHolder.getContext().setAuthentication(authentication);
        return loggedInUser;
	}
}
