/*
 * Manages user accounts, their access tokens and their synchronisation from external authorities,
 * persisting through Spring Data repositories inside class-level transactions. Access tokens are
 * random UUID strings saved through AccessTokenRepository, and lookups treat an expired token as
 * absent. Local users are created inactive with a random password and an activation key, then
 * activated by that key subject to a license user limit. Authority users are matched by login and
 * inserted or updated together with their mapped roles. Creates, updates, password resets and
 * deletes each build an audit context from the before and after user and hand a builder for it to
 * the audit event register.
 */
package com.mivirel.reporting.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.ChangePasswordDTO;
import com.mivirel.reporting.dto.UserDTO;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.UserAuditTranslator;
import com.mivirel.reporting.repositories.AccessTokenRepository;
import com.mivirel.reporting.repositories.AuthorityDetailsRepository;
import com.mivirel.reporting.repositories.AuthorityRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.repositories.TenantRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.AuthorityRole;
import com.mivirel.reporting.security.AuthorityUser;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;
import com.mivirel.reporting.services.exceptions.OrbitCustomException;
import com.mivirel.reporting.services.exceptions.UserExceededException;
import com.mivirel.reporting.services.util.RandomUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.validation.Valid;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;

/**
 * Service class for managing users.
 */
@Service
@Transactional
@Validated
public class UserService implements IUserService {

	private final Logger logger = LoggerFactory.getLogger(UserService.class);

	@Autowired
	private PasswordEncoder passwordEncoder;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private RoleRepository roleRepository;

	@Autowired
	private AuthorityRepository authorityRepository;

	@Autowired
	private AuthorityDetailsRepository authorityDetailsRepository;

	@Autowired
	private AccessTokenRepository accessTokenRepository;

	@Autowired
	private TenantRepository tenantRepository;
	
	@Autowired
	private MetaObjectRepository metaObjectRepository;

	/**
	 * Audit builders for user create, update, password reset and delete are handed to this
	 * register after the change is saved or deleted.
	 */
	@Autowired
	private EventRegister<AuditEvent> auditEventRegister;
	
	/**
	 * Converts a user's username pool between the Map form sent by the authority and the JSON text
	 * stored on User.
	 */
	@Autowired
	private ObjectMapper mapper;

	/**
	 * Returns null both for an unknown token string and for a stored token whose isExpired()
	 * reports true, so callers cannot tell the two cases apart.
	 */
	@Transactional
	public User findUserByAccessToken(String accessTokenString) {
		AccessToken accessToken = accessTokenRepository.findByToken(accessTokenString);
		if (null == accessToken) {
			return null;
		}
		if (accessToken.isExpired()) {
			return null; // do not let expired tokens valid
		}
		return accessToken.getUser();
	}

	/**
	 * Same lookup as findUserByAccessToken but returns the token itself, so callers can read its
	 * report id, security flag or description.
	 */
	@Transactional
	public AccessToken findToken(String accessTokenString) {
		AccessToken accessToken = accessTokenRepository.findByToken(accessTokenString);
		if (null == accessToken) {
			return null;
		}
		if (accessToken.isExpired()) {
			return null; // do not let expired tokens valid
		}

		return accessToken;
	}

	/**
	 * The token value is a fresh random UUID string; nothing here checks it against stored tokens.
	 */
	@Transactional
	public AccessToken createAccessToken(User user) {
		AccessToken accessToken = new AccessToken(user, UUID.randomUUID().toString());
		return accessTokenRepository.save(accessToken);
	}

	/**
	 * Binds the new token to one report and marks it temporary; no expiry is set in this overload.
	 */
	@Transactional
	public AccessToken createAccessToken(User user, Long reportId) {
		AccessToken accessToken = new AccessToken(user, UUID.randomUUID().toString());
		accessToken.setReportId(reportId);
		accessToken.setTemporary(true);
		return accessTokenRepository.save(accessToken);
	}
	
	/**
	 * Report-bound token with a caller-supplied private flag, expiry and description; the
	 * temporary flag is not set here.
	 */
	@Transactional
	public AccessToken createAccessToken(User user, Long reportId , Boolean isPrivateLink , Date expiry , String description) {
		AccessToken accessToken = new AccessToken(user, UUID.randomUUID().toString());
		accessToken.setReportId(reportId);
		accessToken.setSecurity(isPrivateLink);
		accessToken.setExpiry(expiry);
		accessToken.setDescription(description);
		return accessTokenRepository.save(accessToken);
	}

	/**
	 * Same as the five-argument createAccessToken, but the token is also marked temporary.
	 */
	@Transactional
	public AccessToken createTemporaryAccessToken(User user, Long reportId , Boolean isPrivateLink , Date expiry , String description) {
		AccessToken accessToken = new AccessToken(user, UUID.randomUUID().toString());
		accessToken.setReportId(reportId);
		accessToken.setSecurity(isPrivateLink);
		accessToken.setExpiry(expiry);
		accessToken.setDescription(description);
		accessToken.setTemporary(true);
		return accessTokenRepository.save(accessToken);
	}
	
	/**
	 * Expiry is now plus the given minutes, e.g. minutes = 30 at 10:00 gives 10:30; a negative
	 * value gives an expiry in the past.
	 */
	@Transactional
	public AccessToken createReportTemporaryAccessToken(User user, Long reportId, int minutes, boolean secured) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.MINUTE, minutes);
		AccessToken accessToken = new AccessToken(user, UUID.randomUUID().toString(), cal.getTime());
		accessToken.setReportId(reportId);
		accessToken.setSecurity(secured);
		accessToken.setDescription("Temporary");
		return accessTokenRepository.save(accessToken);
	}

	@Transactional
	public User activateRegistration(LicenseObject license, String key) throws UserExceededException {
		logger.debug("Activating user for activation key");
		User user = userRepository.findOneByActivationKey(key);
				
		// The limit applies only to a non-full license with all three counts set: e.g. 5 users + 2
		// dev + 1 super = 8, so with 8 active users already the call throws. This check runs
		// before the null-user test, so it can throw even when the key matches nobody.
		if (license != null && !license.getFullLicense() && license.getUserCount() != null
				&& license.getDevUserCnt() != null && license.getSuperUserCnt() != null) {
			Long licTotalUsers = license.getUserCount() + license.getDevUserCnt() + license.getSuperUserCnt();
			if (userRepository.getActiveUserCount() >= licTotalUsers) {
				throw new UserExceededException("Number of users exceeded, please contact contact@licensing.example for updated license.");
			}
		}
		
		// activate given user for the registration key.
		if (user != null) {
			user.setActivated(true);
			// Clearing the key means the same key can no longer find this user, so activation
			// works once per key.
			user.setActivationKey(null);
			userRepository.save(user);
			logger.debug("Activated user: {}", user);
			return user;
		} else {
			// An unknown key returns null and saves nothing.
			return null;
		}
	}

	@Transactional
	public User saveUser(User aUser) throws NameAlreadyExistException {
		User newUser = null;
		Long userId = aUser.getId();
		// An id above zero means an update of the stored row; a null or non-positive id means a
		// new user.
		if (userId != null && userId > 0) {
			newUser = userRepository.getOne(userId);
			// The audit context is built from the stored entity and the incoming values before the
			// setters below copy the new values onto the stored entity.
			EventContext context = new UserAuditTranslator(AuditActionType.USER, "user updated", AuditChangeType.UPDATE, newUser, aUser).getContext();
			// Only login, first name, last name and email are copied on update; any other field on
			// aUser is ignored.
			newUser.setLogin(aUser.getLogin());
			newUser.setFirstName(aUser.getFirstName());
			newUser.setLastName(aUser.getLastName());
			newUser.setEmail(aUser.getEmail());
			newUser = userRepository.save(newUser);
						
			AuditEventBuilder builder = new AuditEventBuilder(context);
			auditEventRegister.register(builder);
		} else {
			// On creation the audit context has no before-state and uses the saved new user as the
			// after-state.
			newUser = createUserInformation(aUser);
			EventContext context = new UserAuditTranslator(AuditActionType.USER, "user created", AuditChangeType.INSERT, null, newUser).getContext();
			AuditEventBuilder builder = new AuditEventBuilder(context);
			auditEventRegister.register(builder);
		}
		
		return newUser;
	}

	public User createUserInformation(User aUser) throws NameAlreadyExistException {
		User newUser = new User();
		Role role = roleRepository.findByName("ORBIT USER ROLE");
		// Login uniqueness is checked case-insensitively against all users before anything is
		// built.
		User userExist = userRepository.findOneByLoginIgnoreCase(aUser.getLogin());
		if (userExist != null) {
			throw new NameAlreadyExistException("A user already exists with username '" + userExist.getLogin()
					+ "', Please enter different name.");
		}
		Set<Role> roles = new HashSet<>();
		newUser.setLogin(aUser.getLogin());
		newUser.setFirstName(aUser.getFirstName());
		newUser.setLastName(aUser.getLastName());
		newUser.setEmail(aUser.getEmail());
		newUser.setLangKey(aUser.getLangKey());
		newUser.setSettings(getDefaultSettings());
		// A new local user stays inactive until activateRegistration is called with this
		// activation key.
		newUser.setActivated(false);
		newUser.setActivationKey(RandomUtil.generateActivationKey());

		// The plain generated password is kept on the user through setGeneratedPassword, while
		// only the encoded form goes into the password field.
		String password = new String(RandomUtil.generatePassword());
		String encryptedPassword = passwordEncoder.encode(password);
		newUser.setGeneratedPassword(password);

		newUser.setPassword(encryptedPassword);
		roles.add(role);
		newUser.setRoles(roles);

		// The tenant comes from the current security context when there is one, otherwise from the
		// incoming user.
		Tenant tenant = SecurityUtils.getUserTenant();
		if (tenant == null) {
			tenant = aUser.getTenant();
		}
		newUser.setTenant(tenant);

		// The authority is copied only when supplied, so it stays unset for local users.
		if (aUser.getAuthority() != null) {
			newUser.setAuthority(aUser.getAuthority());
		}
		userRepository.save(newUser);
		logger.debug("Created Information for User: {}", newUser);
		return newUser;
	}

	/**
	 * Acts on the logged-in user found by case-insensitive login; if no such user exists the call
	 * does nothing.
	 */
	public void updateLoggedInUserInformation(String firstName, String lastName, String email) {
		User u = userRepository.findOneByLoginIgnoreCase(SecurityUtils.getCurrentLogin());
		if (u != null) {
			u.setFirstName(firstName);
			u.setLastName(lastName);
			u.setEmail(email);
			userRepository.save(u);
			logger.debug("Changed Information for User: {}", u);
		}
	}

	public void changePassword(@Valid ChangePasswordDTO dto) throws OrbitCustomException {
		User u = userRepository.findOneByLoginIgnoreCase(SecurityUtils.getCurrentLogin());
		if (u != null) {
			// The old password must match the stored hash before the new one is encoded and saved;
			// with no logged-in user the call does nothing.
			boolean isPassWordMatched = passwordEncoder.matches(dto.getOldPassword(), u.getPassword());
			if (!isPassWordMatched) {
				throw new OrbitCustomException("Old Password doesn't match");
			}
			String encryptedPassword = passwordEncoder.encode(dto.getNewPassword());
			u.setPassword(encryptedPassword);
			userRepository.save(u);
			logger.debug("Changed password for User: {}", u);
		}
	}

	@Transactional(readOnly = true)
	public User getUserWithRoles() {
		User currentUser = userRepository.findOneByLoginIgnoreCase(SecurityUtils.getCurrentLogin());
		// Calling size() touches the lazy roles collection inside the read-only transaction, so it
		// is loaded before the entity leaves the service.
		currentUser.getRoles().size(); // eagerly load the association
		return currentUser;
	}

	@Transactional(readOnly = true)
	public List<User> getAllUsers() {
		return userRepository.findAll();
	}

	/**
	 * Not activated users should be automatically deleted after 3 days.
	 * 
	 */
	public void removeNotActivatedUsers() {
		// The cutoff is three days before now, e.g. a run at noon on the 10th removes inactive
		// users created before noon on the 7th.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -3);
		List<User> users = userRepository.findAllByActivatedIsFalseAndCreatedDateBefore(cal.getTime());
		for (User user : users) {
			logger.debug("Deleting not activated user {}", user.getLogin());
			userRepository.delete(user);
		}
	}

	@Transactional(readOnly = true)
	public List<Role> getRolesByUserId(Long userId) {
		User user = userRepository.getOne(userId);
		// The roles are copied into a new list while the read-only transaction is still open.
		List<Role> roles = new ArrayList<Role>();
		roles.addAll(user.getRoles());
		return roles;
	}

	public List<Group> getGroupsByUserId(Long userId) {
		User user = userRepository.getOne(userId);
		List<Group> groups = new ArrayList<>();
		groups.addAll(user.getGroups());
		return groups;
	}

	/**
	 * Resolves the authority by id and delegates; the license is then taken from the security
	 * context.
	 */
	public List<User> syncUsers(Long authorityId, List<AuthorityUser> users)
			throws UserExceededException, NameAlreadyExistException {
		Authority authority = authorityRepository.getOne(authorityId);
		return syncUsers(authority, users);
	}

	@Transactional
	public List<User> syncUsers(Authority authority, List<AuthorityUser> users)
			throws UserExceededException, NameAlreadyExistException {
		return syncUsers(authority, users, null);
	}
	
	@Transactional
	public List<User> syncUsers(Authority authority, List<AuthorityUser> users, LicenseObject license)
			throws UserExceededException, NameAlreadyExistException {
		List<User> syncUsers = new ArrayList<>();
		User tempUser = null;
		int userCount;
		Long licTotalUsers = null;
		
		// With no license passed in, the one from the security context is used.
		if (license == null) {
			license = SecurityUtils.getLicense();
		}
		
		userCount = 0;
		// Same license rule as activateRegistration. userCount starts at the active user count and
		// grows by one for each new user in this batch.
		if (license != null && !license.getFullLicense() && license.getUserCount() != null
				&& license.getDevUserCnt() != null && license.getSuperUserCnt() != null) {
			licTotalUsers = license.getUserCount() + license.getDevUserCnt() + license.getSuperUserCnt();
			userCount = userRepository.getActiveUserCount();
		}

		for (AuthorityUser user : users) {
			logger.debug("In importAuthorityUsers method, user from provider is " + user);

			// checking if any other simple orbit user has same login
			if (userRepository.findOneByLoginIgnoreCaseAndAuthorityIsNull(user.getLogin()) != null) {
				logger.debug("Orbit user already exist with login " + user);
				throw new NameAlreadyExistException("Orbit user already exist with login " + user.getLogin());
			}

			// checking if any other orbit user with different authority has same login
			if (userRepository.findOneByLoginIgnoreCaseAndAuthorityNot(user.getLogin(), authority) != null) {
				logger.debug("Other user already exist with login in different authority" + user);
				throw new NameAlreadyExistException(
						"Other user already exist with login in different authority " + user.getLogin());
			}

			tempUser = userRepository.findOneByLoginIgnoreCaseAndAuthority(user.getLogin(), authority);

			if (tempUser != null) {
				logger.debug("User already exist in orbit " + tempUser);
			} else {
				// increasing total user count check by one
				if (licTotalUsers != null && licTotalUsers > 0 && userCount >= licTotalUsers) {
					logger.debug("No of users exceeded.");
					throw new UserExceededException("Number of users exceeded, please contact contact@licensing.example for updated license.");
				}
				userCount++;
				
				tempUser = new User();
				tempUser.setLogin(user.getLogin());
				
				Role userRole = roleRepository.findByName("ORBIT USER ROLE");
				tempUser.addRole(userRole);
				tempUser.setAuthUserId(user.getAuthUserId());
				tempUser.setSettings(getDefaultSettings());
			}
			// For both new and existing users the generated password is cleared and the password
			// is overwritten with the encoding of a fixed string on every sync.
			tempUser.setGeneratedPassword(null);
			tempUser.setPassword(passwordEncoder.encode("dummy"));
			
			// The first name falls back to the login when the authority sends none.
			tempUser.setFirstName(user.getFirstName() != null ? user.getFirstName() : user.getLogin());
			
			//adding user name pool at user level
			Map<String,String> authUsernamePool = user.getAuthUsernamePool();
			// The pool is stored as JSON text. If serialisation fails, or the pool is empty or
			// null, the stored pool is left as it was and the sync continues.
			if(MapUtils.isNotEmpty(authUsernamePool)) {
				try {
					String userPool = mapper.writeValueAsString(authUsernamePool);
					tempUser.setAuthUsernamePool(userPool);
					logger.info("LDAP username attribute pool created for auth key {} and pool is {}" , authority.getAuthKey() , userPool);
				} catch (JsonProcessingException e) {					
					logger.warn("Username pool json failed for LDAP username map {}",authority.getAuthKey() );
				}
			}else {
				logger.info("LDAP User attribute pool is empty for auth {}" , authority.getAuthKey());
			}
			
			tempUser.setLastName(user.getLastName());
			tempUser.setEmail(user.getEmail());
			tempUser.setActivated(user.isActivated());
			// The locale goes into both langKey and the settings map only when it is non-blank;
			// new users carry the defaults from getDefaultSettings.
			if (StringUtils.isNotBlank(user.getLangKey())) {
				tempUser.setLangKey(user.getLangKey());
				tempUser.getSettings().put("LOCALE", user.getLangKey());
			}
			tempUser.setAuthority(authority);
			tempUser.setAdditionalInfo(user.getAdditionalInfo());

			Set<Role> syncRoles = new HashSet<>();

			// Keeps the user's roles that belong to no authority, such as the default user role,
			// and replaces all authority roles with the ones sent now.
			for (Role role : tempUser.getRoles()) {
				if (role.getAuthority() == null) {
					syncRoles.add(role);
				}
			}

			List<AuthorityRole> authRoles = user.getRoles();
			for (AuthorityRole authorityRole : authRoles) {
				// Each authority role is matched by its authority detail and role key; the name is
				// used only when creating or renaming the role.
				AuthorityDetail authDetail = authorityDetailsRepository.getOne(authorityRole.getAuthId());
				Role tempRole = roleRepository.findOneByAuthorityAndAuthRoleKey(authDetail,
						authorityRole.getAuthRoleKey());
				if (tempRole == null) {
					tempRole = new Role();
					tempRole.setAuthRoleKey(authorityRole.getAuthRoleKey());
					tempRole.setAuthority(authDetail);
					// If a role of this name exists under a different authority, the detail name
					// is appended, e.g. "Sales" becomes "Sales(Dir)".
					List<Role> roles = roleRepository.findByNameAndAuthorityNot(authorityRole.getName(), authDetail);
					if (CollectionUtils.isNotEmpty(roles)) {
						authorityRole.setName(authorityRole.getName() + "(" + authDetail.getName() + ")");
					}
					boolean saved = true;
					int i = 0;
					String baseRoleName = authorityRole.getName();
					String roleName = baseRoleName;
					// In case the same name is already associated with this authority, append a
					// counter incrementally.
					while (saved) {
						// The first pass tries the base name and later passes append -1, -2 and so
						// on. E.g. with "Sales" and "Sales-1" taken under this authority, the loop
						// settles on "Sales-2".
						if (i > 0) {
							roleName = baseRoleName + "-" + i;
						}
						Role sameNameRole = roleRepository.findByNameAndAuthority(roleName, authDetail);
						if (sameNameRole == null) {
							saved = false;
						}
						i++;
					}
					tempRole.setName(roleName);
				} else {
					logger.debug("In importAuthorityUsers method, role from DB is {}", tempRole);
					// A rename is skipped when only the name differs and the additional info is
					// unchanged; otherwise the incoming name is applied.
					if (!tempRole.getName().equals(authorityRole.getName())
							&& Objects.equals(tempRole.getAdditionalInfo(), authorityRole.getAdditionalInfo())) {
						logger.debug(
								"Role name was changed but additional info was not, so skiping renaming role {}",
								tempRole);
					} else {
						tempRole.setName(authorityRole.getName());
					}
				}
				tempRole.setDescription(authorityRole.getDescription());
				tempRole.setAdditionalInfo(authorityRole.getAdditionalInfo());
				// The role instance returned by save is the one added to the user's set.
				syncRoles.add(roleRepository.save(tempRole));
			}
			tempUser.setRoles(syncRoles);
			syncUsers.add(tempUser);
		}
		// Users are saved together only after every input user has passed the checks above.
		return userRepository.saveAll(syncUsers);
	}

	public User resetPassword(User user) {
		User tempUser = userRepository.getOne(user.getId());
		// The incoming user's password field carries the new plain password; it is encoded for
		// storage and also kept as the generated password.
		String password = user.getPassword();
		String encryptedPassword = passwordEncoder.encode(password);
		// The audit context is built before the setters run, while the loaded entity still holds
		// its stored values.
		EventContext context = new UserAuditTranslator(AuditActionType.USER, "Password reset.", AuditChangeType.PWD_RESET, tempUser, user).getContext();
		tempUser.setGeneratedPassword(password);
		tempUser.setPassword(encryptedPassword);
		tempUser = userRepository.save(tempUser);
		AuditEventBuilder builder = new AuditEventBuilder(context);
		auditEventRegister.register(builder);
		return tempUser;
	}

	@Transactional(readOnly = true)
	public Map<String, Object> getDefaultSettings() {
		// The keys match the strings in UserSettingConstants. Each call returns a new map, so
		// syncUsers can safely write the locale into it.
		Map<String, Object> settings = new HashMap<>();
		settings.put("LOCALE", "en");
		settings.put("DATE_FORMAT", "MM/dd/yyyy");
		settings.put("THOUSAND_SEPARATOR", ",");
		settings.put("DECIMAL_SEPARATOR", ".");
		settings.put("NO_OF_DIGITS", 2);
		settings.put("THEME", "Classic");
		settings.put("NAVIGATION", "Left");
		return settings;
	}

	@Transactional(readOnly = true)
	public User getUserByLoginAndEmail(String userId, String email) {
		// Login and email are both compared ignoring case.
		return userRepository.findOneByLoginAndEmailAllIgnoreCase(userId, email);
	}

	@Transactional(readOnly = true)
	public User findUserByLoginAndTenant(String login, String tenantShortName) {
		Tenant tenant = tenantRepository.findByShortName(tenantShortName);
		// An unknown tenant short name throws a runtime exception instead of returning null.
		if (tenant == null) {
			throw new RuntimeException("Invalid Business unit namekey");
		}
		return userRepository.findOneByLoginIgnoreCaseAndTenant(login, tenant);
	}
	
	@Transactional
	public void deleteAccessToken(String accessTokenString) {
		AccessToken accessToken = accessTokenRepository.findByToken(accessTokenString);
		// Deleting an unknown token does nothing.
		if (accessToken != null) {
			accessTokenRepository.delete(accessToken);
		}
	}

	public List<User> getAllUsersInUserAssociatedGroups(Long userId) {
		User user = userRepository.getOne(userId);
		Set<Group> groups = user.getGroups();
		List<User> users = new ArrayList<User>();
		if (groups != null) {
			// Group members are added without removing duplicates, so a user in two of these
			// groups appears twice.
			groups.forEach(group -> users.addAll(group.getUsers()));
		}
		return users;
	}
	
	@Override
	@Transactional
	public UserDTO findUserByLogin(final String login) {
		UserDTO userDTO = null;
		// Returns null for a blank login or an unknown user; otherwise a DTO with the id, the
		// given login and the language key.
		if (StringUtils.isBlank(login)) {
			return userDTO;
		}
		
		User user = userRepository.findOneByLoginIgnoreCase(login);
		if (user != null) {
			userDTO = new UserDTO(user.getId(), login);
			userDTO.setLangKey(user.getLangKey());			
			if(StringUtils.isNotBlank(user.getAuthUsernamePool())) {				
				Map<String, String> authUsernamePool = null;
				try {
					// The stored JSON pool is read back into a map; if parsing fails, the DTO is
					// returned without a pool.
					authUsernamePool = mapper.readValue(user.getAuthUsernamePool(), Map.class);
					userDTO.setAuthUsernamePool(authUsernamePool);
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				}
			}
		}
		return userDTO;
	}

	@Transactional
	public void deleteUser(Long userId) {
		int cnt = metaObjectRepository.getMetaObjectCount(userId);
		// Deletion is refused while any meta objects counted for this user remain.
		if(cnt > 0){
			throw new RuntimeException("User cannot be deleted. Some of the reference objects(reports, domains, etc.) exist for this user.");
		}
		
		List<MetaObject> lastmodifiedMos = metaObjectRepository.getMetaObjectsByLastModified(userId);

		// Objects last modified by this user are reassigned to their creator before the user row
		// is removed.
		for (MetaObject metaObject : lastmodifiedMos) {
			metaObject.setLastModifiedBy(metaObject.getCreatedBy());
			metaObjectRepository.save(metaObject);
		}
		// The user is loaded into the audit context before deleteById, while the row still exists.
		EventContext context = new UserAuditTranslator(AuditActionType.USER, "user deleted", AuditChangeType.DELETE, userRepository.getOne(userId), null).getContext();
		userRepository.deleteById(userId);
		AuditEventBuilder builder = new AuditEventBuilder(context);
		auditEventRegister.register(builder);
	}

	@Transactional(readOnly = true)
	public boolean isUserActivated(final String login) {
		// Returns false for a blank or unknown login; otherwise it returns the stored activation
		// flag.
		boolean userActivated = false;
		if (StringUtils.isBlank(login)) {
			logger.warn("User login cannot be empty : {}", login);
			return userActivated;
		}
		
		logger.info("Checking the user activated status for login : {}", login);
		final User user = userRepository.findOneByLoginIgnoreCase(login);
		if (user != null) {
			userActivated = user.getActivated();
			logger.info("User activated status is : {} of login : {}", userActivated, login);
		}
		return userActivated;
	}
}
