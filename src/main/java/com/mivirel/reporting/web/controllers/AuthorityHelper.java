/*
 * Pulls user identities and role assignments from an authority's external security providers into
 * the local user and role tables. Each provider call follows one pattern: the auth type picks an
 * ISecurityProvider, OracleErp, PeopleSoft or JDE details with a data source get a pooled JDBC
 * connection as provider input, every other detail gets its authority definition object, and the
 * connection is closed in a finally block. getAuthorityUsers is the hub: it fetches users from the
 * authentication detail, deactivates stored users the provider no longer returns, then collects
 * roles from each authorization detail. The syncUserRolesFromAuthorization overloads turn provider
 * roles into persisted Role rows attached to a user, and removeOrphanRoles deletes roles no user
 * holds.
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.UserDTO;
import com.mivirel.reporting.repositories.AuthorityDetailsRepository;
import com.mivirel.reporting.repositories.AuthorityRepository;
import com.mivirel.reporting.repositories.MetaObjectSecurityRepository;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.repositories.SqlDataSourceRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.AuthorityRole;
import com.mivirel.reporting.security.AuthorityUser;
import com.mivirel.reporting.security.ISecurityProvider;
import com.mivirel.reporting.security.OrbitAuthenticationFailedException;
import com.mivirel.reporting.security.SecurityProviderFactory;
import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;
import com.mivirel.reporting.services.exceptions.UserExceededException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthorityHelper {

    private final static Logger logger = LoggerFactory.getLogger(AuthorityHelper.class);

    @Autowired
    AuthorityRepository authorityRepository;

    @Autowired
    UserRepository userRepository;

    @Autowired
    private RoleRepository roleRepository;

    @Autowired
    private SecurityProviderFactory securityProviderFactory;

    @Autowired
    private MetaObjectSecurityRepository metaObjectSecurityRepository;

    @Autowired
    private UserDataSourceManager userDataSourceManager;

    @Autowired
    private UserService userService;

    @Autowired
    private SqlDataSourceRepository sqlDataSourceRepository;

    @Autowired
    private AuthorityDetailsRepository authorityDetailsRepository;

    /**
     * Syncs just the logged-in user: the name is wrapped in a one-element list, synced through
     * getSyncUsers, and the first returned user is taken, so this expects the provider to return
     * at least one user for that name.
     */
    public User syncUser(String userName, Long authorityId, LicenseObject licenseObject) throws DataSourceConnectionFailedException, UserExceededException, NameAlreadyExistException, OrbitAuthenticationFailedException {
        logger.debug("Sync process started for loggedIn user");
        List<String> userNames = new ArrayList<>();
        userNames.add(userName);
        List<User> users = getSyncUsers(authorityId, userNames, licenseObject);
        logger.debug("Sync done successfully for loggedIn user");
        User synUser = users.get(0);
        // The synced user is recorded as its own creator before the final save.
        synUser.setCreatedBy(synUser.getId());
        return userRepository.save(synUser);
    }

    /**
     * Start sync the users from authority system
     */
    public List<User> getSyncUsers(Long authorityId, List<String> users) throws DataSourceConnectionFailedException, UserExceededException, NameAlreadyExistException, OrbitAuthenticationFailedException {
        // Overload without a license object; null is passed on to userService.syncUsers.
        return getSyncUsers(authorityId, users, null);
    }

    public List<User> getSyncUsers(Long authorityId, List<String> users, LicenseObject licenseObject) throws DataSourceConnectionFailedException, UserExceededException, NameAlreadyExistException, OrbitAuthenticationFailedException {
        // Provider users are looked up for the given names, or for every stored login of the
        // authority when the list is empty (see getAuthorityUsers); userService.syncUsers is
        // skipped when the provider returns none, so an empty list comes back.
        Authority authority = authorityRepository.getOne(authorityId);
        List<AuthorityUser> authUsers = getAuthorityUsers(authority, users, null);
        List<User> syncUsers = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(authUsers)) {
            syncUsers = userService.syncUsers(authority, authUsers, licenseObject);
        } else {
            logger.debug("In getSyncUsers method,no users are available for the authority Id {}", authorityId);
        }

        return syncUsers;
    }

    /**
     * Searches the authentication provider for login names matching likeUserName, whose pattern
     * syntax is left to the provider; only the authentication detail is queried, never the
     * authorization details.
     */
    public List<String> searchUserNames(Long authorityId, String likeUserName) throws DataSourceConnectionFailedException {
        Authority authority = authorityRepository.getOne(authorityId);
        AuthorityDetail authorization = getAuthentication(authority);
        List<String> users = new ArrayList<>();
        Object obj = null;
        Connection conn = null;
        ISecurityProvider securityProvider = securityProviderFactory.getSecurityProvider(authorization.getAuthType());

        // Connection-backed provider types get a live pooled connection; the variable is closed in
        // the finally below, and closeQuietly accepts null, so the definition-object branch needs
        // no special handling.
        if (("OracleErp".equals(authorization.getAuthType()) && authorization.getDataSource() != null) ||
            ("PeopleSoft".equals(authorization.getAuthType()) && authorization.getDataSource() != null) ||
            ("JDE".equals(authorization.getAuthType()) && authorization.getDataSource() != null)) {
            SqlDataSource authDataSource = authorization.getDataSource();

            conn = userDataSourceManager.getPooledConnection(authDataSource);

            obj = conn;
        } else {
            obj = authorization.getAuthorityDefinition();
        }
        try {
            users.addAll(securityProvider.getUserNames(obj, likeUserName, authorization.getProperties()));
        } finally {
            DbUtils.closeQuietly(conn);
        }
        return users;
    }

    /**
     * That method is used to get authorizations/authentications info for users from authorization system
     */
    private List<AuthorityDetail> getAuthorizations(Authority authority) {
        // Builds the ordered list of details to read roles from: the authentication detail comes
        // first when the authority is marked same-as-authentication, or when roles come from
        // authentication and its type is exactly AD or LDAP, followed by the configured
        // authorizations. Example: same-as-authentication false, roles-from-authentication true,
        // type LDAP and two authorizations give three entries. A null authority gives an empty
        // list.
        List<AuthorityDetail> authDetails = new ArrayList<>();
        if (authority != null) {
            AuthorityDetail authentication = authority.getAuthentication();
            boolean isLdapAuthentication = false;
            if (Boolean.TRUE.equals(authority.getRolesFromAuthentication()) && ("AD".equals(authentication.getAuthType()) || "LDAP".equals(authentication.getAuthType()))) {
                isLdapAuthentication = true;
            }
            boolean sameAsAuthentication = authority.getSameAsAuthentication();
            logger.debug("Authentication and authorization same value is : [{}] & Roles from Authentication status value is : [{}] for authority key : [{}]", sameAsAuthentication, isLdapAuthentication, authority.getAuthKey());
            if (sameAsAuthentication || isLdapAuthentication) {
                authDetails.add(authentication);
                logger.debug("Authentication info added to authoriations list for auth key : [{}]", authority.getAuthKey());
            }
            List<AuthorityDetail> authorityDetails = authority.getAuthorizations();
            if (CollectionUtils.isNotEmpty(authorityDetails)) {
                authDetails.addAll(authorityDetails);
                logger.debug("Authorizations list size : [{}] for auth key : [{}]", authorityDetails.size(), authority.getAuthKey());
            }
        }
        return authDetails;
    }

    /**
     * That method is used to get authentication info
     */
    private AuthorityDetail getAuthentication(Authority authority) {
        // Returns null for a null authority, which getAuthorityUsers treats as having no
        // authentication detail to read users from.
        AuthorityDetail authentication = null;
        if (authority != null) {
            authentication = authority.getAuthentication();
        }
        return authentication;
    }

    public List<AuthorityUser> getAuthorityUsers(Long authorityId) throws DataSourceConnectionFailedException, OrbitAuthenticationFailedException {
        // Passes no names, so every stored login of the authority is refreshed against the
        // provider, with roles read from all authorizations.
        Authority authority = authorityRepository.getOne(authorityId);
        return getAuthorityUsers(authority, null, null);
    }

    /**
     * When sqlDataSource is non-null, role collection stops right after the authorization whose
     * data source has the same id; without a match all authorizations are read.
     */
    public List<AuthorityUser> getAuthorityUsers(Authority authority, List<String> userNames, SqlDataSource sqlDataSource) throws DataSourceConnectionFailedException, OrbitAuthenticationFailedException {
        List<AuthorityUser> users = new ArrayList<>();
        Connection conn = null;
        Object obj = null;
        if (CollectionUtils.isEmpty(userNames)) {
            // An empty or null name list means every login stored for this authority is refreshed.
            userNames = userRepository.findAuthorityUsers(authority.getId());
        }
        String authType = null;
        AuthorityDetail authentication = getAuthentication(authority);
        Map<String, Object> authenticationProperties = new HashMap<>();
        if (authentication != null) {
            authType = authentication.getAuthType();
            authenticationProperties = authentication.getProperties();
            logger.debug("Auth type in getting authority users is {}", authType);
        }
        // Without names or an authentication detail no users are fetched, users stays empty, the
        // role phase below is skipped and an empty list is returned.
        if (!CollectionUtils.isEmpty(userNames) && authentication != null) {
            ISecurityProvider securityProvider = securityProviderFactory.getSecurityProvider(authentication.getAuthType());
            if (("OracleErp".equals(authentication.getAuthType()) && authentication.getDataSource() != null) ||
                ("PeopleSoft".equals(authentication.getAuthType()) && authentication.getDataSource() != null) ||
                ("JDE".equals(authentication.getAuthType()) && authentication.getDataSource() != null)) {

                conn = userDataSourceManager.getPooledConnection(authentication.getDataSource());

                obj = conn;
            } else {
                obj = authentication.getAuthorityDefinition();
            }
            try {
                List<AuthorityUser> authUsers = securityProvider.getUsers(obj, userNames, authenticationProperties);
                List<String> authorityusers = authUsers.stream().map(AuthorityUser::getLogin).collect(Collectors.toList());
                // Names are compared case-insensitively by lowercasing both sides; this rewrites
                // the caller's userNames list in place, so callers see lowercased names
                // afterwards.
                userNames.replaceAll(String::toLowerCase);
                if (CollectionUtils.isNotEmpty(authorityusers))
                    authorityusers.replaceAll(String::toLowerCase);

                // Names asked for but not returned by the provider are treated as ended: each
                // matching stored user of this authority is deactivated and saved. Example: asking
                // for [u1, u2] when the provider returns only U1 deactivates u2's stored user;
                // names with no stored user are skipped.
                List<String> endedUsers = userNames.stream().filter(aUser -> !authorityusers.contains(aUser)).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(endedUsers)) {
                    endedUsers.replaceAll(String::toLowerCase);
                    for (String authorityUser : endedUsers) {
                        User user = userRepository.findOneByLoginIgnoreCaseAndAuthority(authorityUser, authority);
                        if (user != null) {
                            user.setActivated(false);
                            userRepository.save(user);
                            logger.info("User : [{}] is deactivated because of non existence in system", user.getLogin());
                        }
                    }
                }
                users.addAll(authUsers);
            } finally {
                DbUtils.closeQuietly(conn);
            }
        }
        List<AuthorityDetail> authorizations = getAuthorizations(authority);
        // Roles are gathered per login across all authorizations, so one user can carry roles from
        // several details, each tagged with the id of the authorization it came from.
        Map<String, List<AuthorityRole>> userRoles = new HashMap<>();
        if (CollectionUtils.isNotEmpty(users) && CollectionUtils.isNotEmpty(authorizations)) {

            for (AuthorityDetail authorization : authorizations) {
                logger.debug("Importing roles from authorization : {}", authorization.getAuthKey());
                ISecurityProvider securityProvider = securityProviderFactory.getSecurityProvider(authorization.getAuthType());
                // Same connection choice as for users; conn is reassigned per authorization and
                // closed in the finally below before the next authorization opens its own.
                if (("OracleErp".equals(authorization.getAuthType()) && authorization.getDataSource() != null) ||
                    ("PeopleSoft".equals(authorization.getAuthType()) && authorization.getDataSource() != null) ||
                    ("JDE".equals(authorization.getAuthType()) && authorization.getDataSource() != null)) {

                    conn = userDataSourceManager.getPooledConnection(authorization.getDataSource());

                    obj = conn;
                } else {
                    obj = authorization.getAuthorityDefinition();
                }


                Map<String, Object> authorizationProperties = authorization.getProperties();
                try {
                    for (AuthorityUser user : users) {
                        String login = null;
                        // For AD or LDAP authentication, the login sent to each authorization may
                        // come from the user's username pool, and it is stored as the principal
                        // name; the value set by the last processed authorization is the one left
                        // on the user.
                        if ("AD".equalsIgnoreCase(authType) || "LDAP".equalsIgnoreCase(authType)) {
                            logger.debug("Authority authentication type is {} for authorization role sync", authType);
                            login = mapUserPrincipleForAuthorizationRoles(user, authenticationProperties, authorizationProperties);
                            user.setAuthPrincipalName(login);
                        }
                        // When the authentication type is not AD or LDAP, or no pool entry
                        // matched, the provider login itself is used.
                        if (StringUtils.isBlank(login)) {
                            login = user.getLogin();
                            logger.info("Setting username {} as fallback for role sync from authorizations", login);
                        }
                        logger.debug("Importing authorizations roles for user : {}", login);

                        List<AuthorityRole> roles = securityProvider.getRoles(obj, login, authorization.getProperties());
                        if (roles != null) {
                            for (AuthorityRole authorityRole : roles)
                                authorityRole.setAuthId(authorization.getId());
                            // Keyed by the provider login rather than the mapped name, so roles
                            // from every authorization land on the same user below.
                            if (!userRoles.containsKey(user.getLogin()))
                                userRoles.put(user.getLogin(), new ArrayList<>());
                            userRoles.get(user.getLogin()).addAll(roles);
                        }
                    }
                } finally {
                    DbUtils.closeQuietly(conn);
                }

                /** Stop once the authorization using the passed datasource has been processed **/
                if (sqlDataSource != null) {
                    SqlDataSource dataSource = authorization.getDataSource();
                    // Data sources are compared by id; a detail without a data source never
                    // matches, so the loop continues.
                    if (dataSource != null && dataSource.getId().equals(sqlDataSource.getId())) {
                        logger.info("Passed datasource is matched with authorizations datasource and along with name");
                        break;
                    }
                }
            }

            // Users that got no roles from any authorization receive null from the map lookup, not
            // an empty list.
            for (AuthorityUser user : users)
                user.setRoles(userRoles.get(user.getLogin()));

            return users;
        }
        return users;
    }

    /**
     * Get the authorization username mapped from the AD username pool
     * 1) fetch value of "AUTH_USER_POOL_*" value from authentication configuration for particular authority (assign that to key1)
     * 2) from authorization configuration fetch the value of "CTX_ROLE_AUTH_NAME_KEY" (assign that to key2)
     * 3) if value of key2 is same as key of authentication configuration then the user's username pool entry for key1 is used, otherwise null
     *
     * @param login
     * @param sqlDataSource
     * @return
     */
    public String getAuthorizationUsernameFromADUsernamePoolByDatasource(final String login, SqlDataSource sqlDataSource, Long dataSourceId) {

        // The data source is loaded by id only when no object is passed and the id is positive; an
        // explicitly passed object wins when both are given.
        if (sqlDataSource == null && dataSourceId != null && dataSourceId > 0) {
            sqlDataSource = sqlDataSourceRepository.getOne(dataSourceId);
        }
        String username = null;
        if (login == null) {
            logger.info("Login cannot be empty");
            return null;
        }
        if (sqlDataSource == null) {
            logger.info("Datasource is empty for login = {}", login);
            return null;
        }

        logger.info("Retrieved datasource id from authrization is {} and datasource name = {}", sqlDataSource.getId(), sqlDataSource.getName());

        // The login is matched case-insensitively, and the found user's own authority decides
        // which providers are asked.
        User user = userRepository.findOneByLoginIgnoreCase(login);
        if (user == null) {
            logger.info("User does not exist with login {}", login);
            return null;
        }
        Authority authority = user.getAuthority();
        if (authority == null) {
            logger.info("Authority does not exist with login {}", login);
            return null;
        }

        List<AuthorityUser> authorityUsers = null;

        try {
            // Passing the data source makes role collection stop at the authorization using it, so
            // the principal name read below comes from that authorization's mapping. Provider or
            // connection failures are only logged and lead to a null result.
            authorityUsers = getAuthorityUsers(authority, Arrays.asList(login), sqlDataSource);
        } catch (DataSourceConnectionFailedException | OrbitAuthenticationFailedException e) {
            logger.error(e.getMessage(), e);
        }

        if (CollectionUtils.isNotEmpty(authorityUsers)) {
            // Takes the first returned user that has a login; this class sets the principal name
            // only when the authentication type is AD or LDAP.
            Optional<AuthorityUser> authorityUserOptional = authorityUsers.stream().filter(au -> au.getLogin() != null).findFirst();
            if (authorityUserOptional.isPresent()) {

                username = authorityUserOptional.get().getAuthPrincipalName();

                logger.info("Found authorization username from matched datasource of authorization of username. Authentication username = {} and matched auth pool name = {}", login, username);
            }
        }

        return username;
    }

    /**
     * Finds the pool username to use as login for one authorization. Example: authentication
     * property AUTH_USER_POOL_1 = "ERP", authorization property CTX_ROLE_AUTH_NAME_KEY =
     * "auth_user_pool_1" and a user pool {"ERP" -> "u100_erp"} give "u100_erp"; if nothing
     * matches, null is returned and the caller falls back to the provider login.
     */
    private String mapUserPrincipleForAuthorizationRoles(AuthorityUser authorityUser, Map<String, Object> authenticationProperties, Map<String, Object> authorizationProperties) {
        String login = null;
        if (MapUtils.isNotEmpty(authenticationProperties)) {
            logger.info("Authority authentication configured with properties {}", authenticationProperties.keySet());
            for (Map.Entry<String, Object> authenticationEntry : authenticationProperties.entrySet()) {
                // After a match, the inner break leaves the authorization loop and this check
                // returns the name on the next authentication entry; if there is none, the return
                // after the loop delivers it.
                if (StringUtils.isNotBlank(login))
                    return login;
                if (authenticationEntry.getKey().startsWith("AUTH_USER_POOL_")) {
                    // The value of an AUTH_USER_POOL_ property is the key looked up in the user's
                    // pool; the cast expects the property to hold a String.
                    String value = (String) authenticationEntry.getValue();
                    if (MapUtils.isNotEmpty(authorizationProperties)) {
                        logger.info("Authority authorization configured with properties {}", authorizationProperties.keySet());
                        for (Map.Entry<String, Object> authorizationEntry : authorizationProperties.entrySet()) {
                            if (authorizationEntry.getKey().equalsIgnoreCase("CTX_ROLE_AUTH_NAME_KEY")) {
                                String authValue = (String) authorizationEntry.getValue();
                                // Both values must be non-blank, and the authorization's
                                // CTX_ROLE_AUTH_NAME_KEY must name this authentication key,
                                // ignoring case.
                                if (StringUtils.isNotBlank(value) && StringUtils.isNotBlank(authValue) && authValue.equalsIgnoreCase(authenticationEntry.getKey())) {
                                    logger.info("Authorization configured for AD username mapped role sync with value {}", authValue);
                                    // The stored user's pool takes precedence; the
                                    // provider-supplied pool is used only when no stored user
                                    // exists with that login.
                                    UserDTO userDTO = userService.findUserByLogin(authorityUser.getLogin());
                                    Map<String, String> authUsernamePool = null;
                                    if (userDTO != null) {
                                        authUsernamePool = userDTO.getAuthUsernamePool();
                                    } else {
                                        authUsernamePool = authorityUser.getAuthUsernamePool();
                                    }
                                    if (MapUtils.isNotEmpty(authUsernamePool)) {
                                        logger.debug("User has configured username pool from AD for user {}", authorityUser.getLogin());
                                        String authUsername = authUsernamePool.get(value);
                                        if (StringUtils.isNotBlank(authUsername)) {
                                            login = authUsername;
                                            logger.info("Auth username matched from configured username pool, username to be used for role sync in authorizations {}", authUsername);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return login;
        }

        return login;
    }

    /**
     * Removes the roles of the authority that are no longer assigned to any user, along with their security entries
     */
    public void removeOrphanRoles(Long authorityId) {
        logger.debug("Started checking for orphan roles");
        // For each role findUnAssignedRoles returns, its MetaObjectSecurity rows are deleted
        // before the role itself, so no security entry is left referring to a removed role.
        List<Role> tempRole = roleRepository.findUnAssignedRoles(authorityId);
        for (Role r : tempRole) {
            logger.debug("Role is not used for any user, removing role : {}", r.getName());
            List<MetaObjectSecurity> findByRole = metaObjectSecurityRepository.findByRole(r);
            if (!findByRole.isEmpty()) {
                for (MetaObjectSecurity security : findByRole) {
                    metaObjectSecurityRepository.delete(security);
                }
            }
            roleRepository.delete(r);
        }
    }

    /**
     * Uses only the authority's authorization details, never its authentication detail; a null
     * authority or one without authorizations gives an empty list.
     */
    public List<AuthorityRole> syncUserRolesFromAuthorization(User user, Authority authority) throws DataSourceConnectionFailedException {
        List<AuthorityRole> authorityRoles = new ArrayList<>();
        if (authority != null) {
            List<AuthorityDetail> authorityDetails = authority.getAuthorizations();
            if (CollectionUtils.isNotEmpty(authorityDetails)) {
                authorityRoles = syncUserRolesFromAuthorization(user, authorityDetails);
            } else
                logger.info("Authority : [{}] does not have any authorizations", authority.getName());
        }
        return authorityRoles;
    }

    /**
     * After each detail is synced, orphan roles are pruned using that detail's id before the next
     * detail runs; roles from all details are concatenated in order.
     */
    public List<AuthorityRole> syncUserRolesFromAuthorization(User user, List<AuthorityDetail> authorityDetails) throws DataSourceConnectionFailedException {
        List<AuthorityRole> authorityRoles = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(authorityDetails)) {
            for (AuthorityDetail authorityDetail : authorityDetails) {
                List<AuthorityRole> roles = syncUserRolesFromAuthorization(user, authorityDetail);
                removeOrphanRoles(authorityDetail.getId());
                authorityRoles.addAll(roles);
            }
        }
        return authorityRoles;
    }

    public List<AuthorityRole> syncUserRolesFromAuthorization(User user, AuthorityDetail authorization) throws DataSourceConnectionFailedException {
        // A null user or authorization returns an empty list without touching the database.
        List<AuthorityRole> authorityRoles = null;
        Connection conn = null;
        Object obj = null;
        if (user == null) {
            logger.warn("User cannot be null");
            return new ArrayList<>();
        }
        if (authorization == null) {
            logger.warn("Authorization cannot be null");
            return new ArrayList<>();
        }
        String login = user.getLogin();
        String authType = authorization.getAuthType();
        String authKey = authorization.getAuthKey();
        logger.info("Syncing roles of user : [{}] from authorization : [{}] and auth type : [{}]", login, authKey, authType);
        try {
            SqlDataSource dataSource = authorization.getDataSource();
            if (dataSource != null) {
                logger.debug("Datasource name : [{}] is using for user : [{}] roles sync", dataSource.getName(), login);
            }
            ISecurityProvider securityProvider = securityProviderFactory.getSecurityProvider(authType);
            // Type names are matched ignoring case here, while the other methods match them
            // exactly.
            if (dataSource != null && ("OracleErp".equalsIgnoreCase(authType) || "PeopleSoft".equalsIgnoreCase(authType) || "JDE".equalsIgnoreCase(authType))) {

                conn = userDataSourceManager.getPooledConnection(authorization.getDataSource());

                obj = conn;
            } else {
                obj = authorization.getAuthorityDefinition();
            }
            authorityRoles = securityProvider.getRoles(obj, login, authorization.getProperties());
            if (CollectionUtils.isNotEmpty(authorityRoles)) {
                logger.info("Roles synced for user : [{}] from authorization : [{}]. Roles size is : [{}]", login, authKey, authorityRoles.size());
            }
        } catch (OrbitAuthenticationFailedException e) {
            // An authentication failure at the provider is logged and treated as no roles, while a
            // DataSourceConnectionFailedException still propagates to the caller.
            logger.error(e.getMessage(), e);
        } finally {
            DbUtils.closeQuietly(conn);
        }
        // no roles when the provider failed or returned none
        if (authorityRoles == null) {
            authorityRoles = new ArrayList<>();
        }
        for (AuthorityRole authorityRole : authorityRoles) {
            Role tempRole = null;
            // Each provider role is matched to a stored Role by detail and auth role key; a match
            // is updated, otherwise a new role is built.
            AuthorityDetail authDetail = authorityDetailsRepository.getOne(authorization.getId());
            tempRole = roleRepository.findOneByAuthorityAndAuthRoleKey(authDetail, authorityRole.getAuthRoleKey());

            if (tempRole == null) {
                tempRole = new Role();
                tempRole.setAuthRoleKey(authorityRole.getAuthRoleKey());
                tempRole.setAuthority(authDetail);
                List<Role> roles = roleRepository.findByNameAndAuthorityNot(authorityRole.getName(), authDetail);
                // A new role whose name already exists under another detail gets the detail name
                // appended, e.g. "Manager" synced from detail FIN while another detail has
                // "Manager" becomes "Manager(FIN)"; this also renames the returned AuthorityRole.
                if (CollectionUtils.isNotEmpty(roles))
                    authorityRole.setName(authorityRole.getName() + "(" + authDetail.getName() + ")");
                boolean saved = true;
                // Probes for a name not yet used within this detail, and the suffix accumulates:
                // if "Manager" is taken it tries "Manager-1", and if that is taken too
                // "Manager-1-2".
                int i = 0;
                String roleName = authorityRole.getName();
                while (saved) {
                    if (i > 0) {
                        roleName = roleName + "-" + i;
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
                // An existing role keeps its stored name when only the name changed and the
                // additional info is unchanged; in every other case the provider name is applied.
                // Description and additional info are overwritten below either way.
                if (!tempRole.getName().equals(authorityRole.getName()) && Objects.equals(tempRole.getAdditionalInfo(), authorityRole.getAdditionalInfo())) {
                    logger.debug("Role name was changed but additional info was not, so skiping renaming role {}", tempRole);
                } else {
                    tempRole.setName(authorityRole.getName());
                }
            }
            tempRole.setDescription(authorityRole.getDescription());
            tempRole.setAdditionalInfo(authorityRole.getAdditionalInfo());
            // The role is saved before being added, so the user refers to a persisted row; the
            // user is saved once per role.
            roleRepository.save(tempRole);
            user.addRole(tempRole);
            userRepository.save(user);
        }
        logger.debug("Returning roles of user : [{}] of authorization : [{}]", login, authKey);
        return authorityRoles;
    }

}
