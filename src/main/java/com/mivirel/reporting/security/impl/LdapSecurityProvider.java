/*
 * Authenticates users against an LDAP directory described by an LdapAuthDefinition, lists and
 * loads user entries, and reads group memberships as roles. Every public operation first builds a
 * fresh SpringSecurityLdapTemplate from the definition's server URL, bind DN, password and base
 * DN. It then reads optional overrides from the parameters map under the keys held in the string
 * constants. Overrides for the user name attribute, user object class and group attributes are
 * written into instance fields, so a value supplied in one call stays in effect for later calls on
 * the same bean; the public methods are synchronized so calls on one instance run one at a time.
 * getRoles resolves the user's distinguished name through the same exact-match user lookup that
 * getUsers uses, then finds the groups whose role attribute holds that DN.
 */
package com.mivirel.reporting.security.impl;

import com.mivirel.reporting.domain.security.LdapAuthDefinition;
import com.mivirel.reporting.security.AuthorityRole;
import com.mivirel.reporting.security.AuthorityUser;
import com.mivirel.reporting.security.ISecurityProvider;
import com.mivirel.reporting.security.OrbitAuthenticationFailedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.ldap.AuthenticationException;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.ldap.support.LdapEncoder;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;
import org.springframework.stereotype.Component;

import static org.springframework.ldap.query.LdapQueryBuilder.query;

/**
 * Registered as a Spring component with the bean name "LDAP".
 */
@Component("LDAP")
public class LdapSecurityProvider implements ISecurityProvider {
    private final Logger logger = LoggerFactory.getLogger(LdapSecurityProvider.class);

    /**
     * Default attribute and object class values used in the LDAP queries; a non-blank parameter
     * under the matching key replaces a value, and the replacement stays in the field for later
     * calls.
     */
    private String userNameAttributeValue = "uid";
    private String groupNameAttributeValue = "cn";
    private String groupRoleAttributeValue = "member";
    private String userObjectClassValue = "person";

    /**
     * Keys looked up in the caller's parameters map to override the attribute names and object
     * classes.
     */
    public static final String userObjectClass = "userObjectClass";
    public static final String userSearchBase = "userSearchBase";
    public static final String userNameAttr = "userNameAttr";
    public static final String userSearchFilter = "userSearchFilter";
    public static final String groupObjectClass = "groupObjectClass";
    public static final String groupSearchBase = "groupSearchBase";
    public static final String groupNameAttribute = "groupNameAttribute";
    public static final String groupSearchFilter = "groupSearchFilter";
    public static final String groupRoleAttribute = "groupRoleAttribute";

    /**
     * Binds to the directory as the user named by AUTHENTICATE_USER_NAME, using
     * AUTHENTICATE_PASSWORD; returning normally means the bind succeeded. The user is found by an
     * equality query on userNameAttributeValue, rooted at the definition's users base when one is
     * set. Any failure inside the try surfaces as BadCredentialsException with the generic
     * message. That includes the blank-password rejection, a failed bind and a value of the wrong
     * type in the map. A null parameters map gives the same exception.
     */
    @Override
    public synchronized void authenticate(Object ldapAuthDefinition, Map<String, Object> parameters) throws OrbitAuthenticationFailedException {
        logger.debug("Ldap authenticaiton is started..");
        SpringSecurityLdapTemplate ldapTemplate = getLdapTemplate(ldapAuthDefinition);

        if (parameters != null) {
        try {
            if (parameters.containsKey(userNameAttr)) {
                String uat = (String) parameters.get(userNameAttr);
                if (StringUtils.isNotBlank(uat)) {
                    // Stored in the field, so this override also applies to later searches made by
                    // the other methods.
                    userNameAttributeValue = uat;
                }
            }
            LdapAuthDefinition def = (LdapAuthDefinition) ldapAuthDefinition;
            LdapQueryBuilder builder = query();
            if (StringUtils.isNotBlank(def.getUsersBase())) {
                builder = builder.base(def.getUsersBase());
            }
            //if the password is blank, then the binding is performed with only user id and ignoring the password that leads to success of any invalid password for the valid user id. so throwing exception when password is blank.
            String password = (String)parameters.get("AUTHENTICATE_PASSWORD");
            // A null password is rejected here, as is one that is empty or all whitespace.
            if (password == null || password.trim().length() == 0)   {
                logger.debug("Ldap authentication is not succeded for the user=>{}",parameters.get("AUTHENTICATE_USER_NAME"));
                throw new BadCredentialsException("Blank password, please enter valid password");
            }

            // Spring LDAP searches for the entry matching the query and then binds as that entry's
            // DN with the password. No match, several matches or a rejected bind each throw, and
            // the catch below turns that into BadCredentialsException.
            ldapTemplate.authenticate(builder.where(userNameAttributeValue).is((String)parameters.get("AUTHENTICATE_USER_NAME")),(String)parameters.get("AUTHENTICATE_PASSWORD"));
            logger.debug("Ldap authentication is succeded for the user=>{}",parameters.get("AUTHENTICATE_USER_NAME"));
        }catch (Exception e){
            throw new BadCredentialsException("Invalid username/password");
        }
        } else {
            throw new BadCredentialsException("Invalid username/password");
        }
    }

    /**
     * Returns values of the user name attribute for users matching likeUserName. The definition's
     * users filter chooses between two paths: a filter search narrowed in memory, or a prefix
     * search done by the directory.
     */
    @Override
    public synchronized List<String> getUserNames(Object ldapAuthDefinition, String likeUserName, Map<String, Object> parameters) {
        SpringSecurityLdapTemplate ldapTemplate = getLdapTemplate(ldapAuthDefinition);
        LdapAuthDefinition def = (LdapAuthDefinition) ldapAuthDefinition;
        List<String> usersList = null;

        // The object class override is kept in the field and is also read by getUsers and getRoles
        // afterwards.
        if (parameters != null && parameters.containsKey(userObjectClass)) {
            String uoc = (String) parameters.get(userObjectClass);
            if (StringUtils.isNotBlank(uoc)) {
                userObjectClassValue = uoc;
                logger.info("Searching for AD user with user obj class : [{}] for user : [{}]", userObjectClassValue, likeUserName);
            }
        }

        if (parameters != null && parameters.containsKey(userNameAttr)) {
            String uat = (String) parameters.get(userNameAttr);
            if (StringUtils.isNotBlank(uat)) {
                userNameAttributeValue = uat;
                logger.info("Searching for AD user with username attribute : [{}] for user : [{}]", userNameAttributeValue, likeUserName);
            }
        }


        String userNameFilter = null;
        if (StringUtils.isNotBlank(def.getUsersFilter())) {
            userNameFilter = def.getUsersFilter();
        }

        // An empty string searches from the context source's base DN, because getLdapTemplate sets
        // that base and the names used here are relative to it.
        String searchDir = "";
        if (StringUtils.isNotBlank(def.getUsersBase())) {
            searchDir = def.getUsersBase();
        }

        // With a configured filter, the directory returns every entry the filter selects under
        // searchDir, and the narrowing by likeUserName happens afterwards in memory.
        if (userNameFilter != null) {
            logger.info("Searching for AD user with username filter : [{}] for user : [{}]", userNameFilter, likeUserName);
            usersList = ldapTemplate.search(
                    searchDir, userNameFilter,
                    new AttributesMapper<String>() {
                        public String mapFromAttributes(Attributes attrs) throws NamingException {
                            // Reads one value of the name attribute from each returned entry.
                            return (String)attrs.get(userNameAttributeValue).get();
                        }
                    });

            // Case-insensitive substring match that removes non-matching names from the list in
            // place. For likeUserName "an", "Ann" and "Joan" stay and "Bob" is dropped; null names
            // are dropped too. A blank likeUserName keeps the whole list.
            if (StringUtils.isNotBlank(likeUserName) && CollectionUtils.isNotEmpty(usersList)) {
                final String searchStr = likeUserName.toUpperCase();
                CollectionUtils.filter(
                        usersList,
                        new Predicate<String>() {
                            @Override
                            public boolean evaluate(String userName) {
                                if (userName != null) {
                                    return userName.toUpperCase().indexOf(searchStr) != -1;
                                } else {
                                    return false;
                                }
                            }
                        }
                );
            }
        } else {
            // Without a filter, the directory does the matching: objectclass must equal
            // userObjectClassValue and the name attribute must start with likeUserName. For
            // example, "an*" matches "anna" but not "joan". A null likeUserName becomes "*",
            // matching every entry of that class that has the attribute.
            logger.info("Searching for AD user with user base : [{}] for user : [{}]", searchDir, likeUserName);
            LdapQueryBuilder builder = query();
            if (StringUtils.isNotBlank(searchDir)) {
                builder = builder.base(searchDir);
                logger.debug("Setting user search base for AD user import is : [{}] for user string : [{}]", searchDir, likeUserName);
            }

            usersList = ldapTemplate.search(
                    builder.where("objectclass").is(userObjectClassValue)
                            .and(userNameAttributeValue).like((likeUserName != null ? likeUserName : "") + "*"),
                    new AttributesMapper<String>() {
                        public String mapFromAttributes(Attributes attrs) throws NamingException {
                            return (String)attrs.get(userNameAttributeValue).get();
                        }
                    });
        }

        logger.info("Returning AD users for username : [{}] and list is : {}", likeUserName, usersList);
        return usersList;
    }

    /**
     * Runs one exact-match search per requested name and concatenates the results. A name with no
     * entry adds nothing, and a name matching several entries adds each of them.
     * buildAttributeMapper runs first because it also applies the object class and name attribute
     * overrides that the per-name searches read.
     */
    @Override
    public synchronized List<AuthorityUser> getUsers(Object ldapAuthDefinition, List<String> userNames, Map<String, Object> parameters) {
        logger.info("Searching AD users with usernames : {}", userNames);
        SpringSecurityLdapTemplate ldapTemplate = getLdapTemplate(ldapAuthDefinition);
        AuthorityUserAttributeMapper mapper = buildAttributeMapper(parameters);
        LdapAuthDefinition def = (LdapAuthDefinition) ldapAuthDefinition;
        List<AuthorityUser> userList = new ArrayList<>();
        for (String userName : userNames) {
            userList.addAll(getUserObject(def, ldapTemplate, mapper, userName, userObjectClassValue));
        }

        return userList;

    }

    /**
     * Creates the mapper that turns a user entry into an AuthorityUser. As a side effect, it
     * writes the userObjectClass and userNameAttr overrides into the shared fields.
     */
    private AuthorityUserAttributeMapper buildAttributeMapper(Map<String, Object> parameters) {
        AuthorityUserAttributeMapper mapper = new AuthorityUserAttributeMapper();
        if (parameters != null && parameters.containsKey(userObjectClass)) {
            String uoc = (String) parameters.get(userObjectClass);
            if (StringUtils.isNotBlank(uoc)) {
                userObjectClassValue = uoc;
            }
        }

        if (parameters != null && parameters.containsKey(userNameAttr)) {
            String uat = (String) parameters.get(userNameAttr);
            if (StringUtils.isNotBlank(uat)) {
                userNameAttributeValue = uat;
            }
        }

        // Set after the override above, so the mapper reads the same attribute that the searches
        // match on.
        mapper.setUserNameAttrValue(userNameAttributeValue);
        if (parameters != null) {
            // The first name, last name and email attribute names are only replaced when the
            // parameter is non-blank; otherwise they are left as the mapper has them.
            if (StringUtils.isNotBlank((String) parameters.get("firstNameAttr")))
                mapper.setFirstNameAttr((String) parameters.get("firstNameAttr"));
            if (StringUtils.isNotBlank((String) parameters.get("lastNameAttr")))
                mapper.setLastNameAttr((String) parameters.get("lastNameAttr"));
            if (StringUtils.isNotBlank((String) parameters.get("emailAttr")))
                mapper.setEmailAttr((String) parameters.get("emailAttr"));
            // Every entry whose key starts with AUTH_USER_POOL_ contributes its value as a
            // username pool attribute. For example, keys AUTH_USER_POOL_1 and AUTH_USER_POOL_2 add
            // both values, in the map's iteration order. Each value must be a String, or the cast
            // throws ClassCastException.
            if (MapUtils.isNotEmpty(parameters)) {
                parameters.forEach((k, v) -> {
                    if (k.startsWith("AUTH_USER_POOL_")) {
                        String value = (String) v;
                        mapper.addUsernamePool(value);
                        logger.info("LDAP is configured with username pool attributes to be used for authorizations roles sync. Key = {} & value = {}", k, value);
                    }
                });
            }
        }
        return mapper;

    }

    /**
     * Exact-match lookup: objectclass equals userObjClass and the name attribute equals userName,
     * under the users base when one is set. The attribute name comes from the field rather than a
     * parameter, so it reflects the latest override made by any method.
     */
    private List<AuthorityUser> getUserObject(LdapAuthDefinition ldapAuthDefinition, SpringSecurityLdapTemplate ldapTemplate, AuthorityUserAttributeMapper authorityUserAttributeMapper, String userName, String userObjClass) {
        LdapQueryBuilder builder = query();
        if (StringUtils.isNotBlank(ldapAuthDefinition.getUsersBase())) {
            builder = builder.base(ldapAuthDefinition.getUsersBase());
        }
        return ldapTemplate.search(builder.where("objectclass").is(userObjClass).
                        and(userNameAttributeValue).is(userName)
                , authorityUserAttributeMapper);
    }

    /**
     * Turns the groups containing the user into AuthorityRole objects. The group object class is
     * local to this call and defaults to "group". The group name and role attribute overrides
     * persist in fields, like the user overrides.
     */
    @Override
    public synchronized List<AuthorityRole> getRoles(Object ldapAuthDefinition, Object userNameObj, Map<String, Object> parameters) throws OrbitAuthenticationFailedException {
        List<AuthorityRole> authRoles = new ArrayList<>();
        LdapAuthDefinition def = (LdapAuthDefinition) ldapAuthDefinition;
        String searchDir = "";
        if (StringUtils.isNotBlank(def.getGroupsBase())) {
            searchDir = def.getGroupsBase();
            logger.info("Searching for AD groups in group search base : [{}]", searchDir);
        }
        String groupObjClass = "group";
        if (parameters != null && parameters.containsKey(groupObjectClass)) {
            String uoc = (String) parameters.get(groupObjectClass);
            if (StringUtils.isNotBlank(uoc)) {
                groupObjClass = uoc;
                logger.info("Searching for AD groups group obj class : [{}]", groupObjClass);
            }
        }
        if (parameters != null && parameters.containsKey(groupNameAttribute)) {
            String uat = (String) parameters.get(groupNameAttribute);
            if (StringUtils.isNotBlank(uat)) {
                groupNameAttributeValue = uat;
                logger.info("Searching for AD groups group name attribute : [{}]", groupNameAttributeValue);
            }
        }

        if (parameters != null && parameters.containsKey(groupRoleAttribute)) {
            String uat = (String) parameters.get(groupRoleAttribute);
            if (StringUtils.isNotBlank(uat)) {
                groupRoleAttributeValue = uat;
                logger.info("Searching for AD groups group role attribute : [{}]", groupRoleAttributeValue);
            }
        }


        String groupSearch = null;
        if (StringUtils.isNotBlank(def.getGroupsFilter())) {
            groupSearch = def.getGroupsFilter();
            logger.info("Searching for AD groups group search filter  : [{}]", groupSearch);
        }
        // Called here also for its side effect of applying the user object class and name
        // attribute overrides before the user lookup below.
        AuthorityUserAttributeMapper mapper = buildAttributeMapper(parameters);
        SpringSecurityLdapTemplate ldapTemplate = getLdapTemplate(ldapAuthDefinition);

        String username = (String) userNameObj;
        logger.info("Searching for AD groups for user : [{}]", username);
        List<AuthorityUser> authorityUsers = getUserObject(def, ldapTemplate, mapper, username, userObjectClassValue);
        logger.info("Fetching AD user info by username : [{}] and user list : {}", username, authorityUsers);
        String userDN = null;
        // When several entries share the user name, only the first entry's distinguished name is
        // used.
        if (CollectionUtils.isNotEmpty(authorityUsers)) {
            userDN = authorityUsers.get(0).getDistinguishedName();
            logger.info("Retrieved user distinguished name : [{}] for username : [{}]", userDN, username);
        }
        if (groupSearch != null) {
            // A user name that matches no directory entry has no roles.
            if (userDN == null) {
                return authRoles;
            }
            // Wraps the configured filter in an AND with a role-attribute test. For filter
            // "(objectClass=group)", attribute "member" and DN "cn=Ann,ou=People", the result is
            // "(&(objectClass=group)(member=cn=Ann,ou=People))". filterEncode escapes characters
            // such as "(", ")", "*" and "\", so a DN containing them cannot change the structure
            // of the filter.
            groupSearch = "(&" + groupSearch + "(" + groupRoleAttributeValue + "=" + LdapEncoder.filterEncode(userDN) + "))";
            logger.debug("Searching with group filter : [{}]", groupSearch);
            // Each group entry the filter selects under searchDir becomes one role.
            authRoles = ldapTemplate.search(searchDir, groupSearch, new
                    AttributesMapper<AuthorityRole>() {

                        public AuthorityRole mapFromAttributes(Attributes attrs) throws NamingException {
                            if (attrs == null) {
                                return null;
                            }
                            AuthorityRole role = new AuthorityRole();
                            // Takes one value of the group name attribute; that same string fills
                            // the role's name, key and description.
                            String roleName = (String) attrs.get(groupNameAttributeValue).get();
                            logger.debug("Retrieved AD role : [{}] with group name attribute : [{}]", roleName, groupNameAttributeValue);
                            role.setName(roleName);
                            role.setAuthRoleKey(roleName);
                            role.setDescription(roleName);
                            return role;
                        }
                    });

        } else {
            // Without a groups filter, groups are selected by object class and by the role
            // attribute matching the user DN.
            logger.debug("Searching with group base : [{}] of user : [{}]", searchDir, username);

            authRoles = ldapTemplate.search(query().base(searchDir).where("objectclass").is(groupObjClass).and(groupRoleAttributeValue).like(userDN),
                    new AttributesMapper<AuthorityRole>() {

                        public AuthorityRole mapFromAttributes(Attributes attrs) throws NamingException {
                            AuthorityRole role = new AuthorityRole();
                            String roleName = (String) attrs.get(groupNameAttributeValue).get();
                            logger.debug("Retrieved AD role : [{}] with group name attribute : [{}]", roleName, groupNameAttributeValue);
                            role.setName(roleName);
                            role.setAuthRoleKey(roleName);
                            role.setDescription(roleName);
                            return role;
                        }
                    });
        }

        logger.info("Returning AD roles for username : [{}] and list is : {}", userNameObj, authRoles);

        return authRoles;
    }

    /**
     * Conducts the search for a single user based on its login name.
     *
     * @param username the user's login name
     * @return the result of the LDAP search
     * @throws UsernameNotFoundException if there is no such user
     */
    protected DirContextOperations searchForUser(LdapAuthDefinition def, SpringSecurityLdapTemplate template, String username, Map<String, Object> parameters)
            throws AuthenticationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Searching for user '" + username + "', with user search " + this);
        }

        // {0} is a placeholder that searchForSingleEntry fills in with the username argument, so
        // the name is not concatenated into the filter text here.
        String userNameFilter = "(" + userNameAttributeValue + "={0})";
        String searchDir = "";
        if (StringUtils.isNotBlank(def.getUsersBase())) {
            searchDir = def.getUsersBase();
        }
        try {
            return template.searchForSingleEntry(searchDir, userNameFilter, new String[]{username});
        } catch (IncorrectResultSizeDataAccessException notFound) {
            // An actual size of zero means no entry matched and becomes UsernameNotFoundException;
            // any other size is rethrown unchanged.
            if (notFound.getActualSize() == 0) {
                throw new UsernameNotFoundException("User " + username + " not found in directory.");
            }

            // Search should never return multiple results if properly configured
            throw notFound;
        }
    }

    /**
     * Builds a new context source and template on every call from the definition's connection
     * settings. afterPropertiesSet is needed because the source is created here rather than by the
     * Spring container, and that call completes its setup from the URL, credentials and base.
     */
    protected SpringSecurityLdapTemplate getLdapTemplate(Object ldapAuthDefinition1) {
        LdapAuthDefinition ldapAuthDefinition = (LdapAuthDefinition) ldapAuthDefinition1;
        LdapContextSource ldapContextSource = new LdapContextSource();
        ldapContextSource.setUrl(ldapAuthDefinition.getServerUrl());
        ldapContextSource.setUserDn(ldapAuthDefinition.getUserDn());
        ldapContextSource.setPassword(ldapAuthDefinition.getPassword());
        ldapContextSource.setBase(ldapAuthDefinition.getBaseDn());
        ldapContextSource.afterPropertiesSet();
        SpringSecurityLdapTemplate ldapTemplate = new SpringSecurityLdapTemplate(ldapContextSource);
        // A PartialResultException from the server is ignored rather than thrown, so a search
        // still returns the entries it received.
        ldapTemplate.setIgnorePartialResultException(true);
        return ldapTemplate;
    }

    /**
     * Accessors for the shared attribute fields; a value set here is used by later searches until
     * a non-blank parameter in some call replaces it.
     */
    public String getuserNameAttributeValue() {
        return userNameAttributeValue;
    }

    public void setuserNameAttributeValue(String userNameAttributeValue) {
        this.userNameAttributeValue = userNameAttributeValue;
    }

    public String getGroupNameAttributeValue() {
        return groupNameAttributeValue;
    }

    public void setGroupNameAttributeValue(String groupNameAttributeValue) {
        this.groupNameAttributeValue = groupNameAttributeValue;
    }

    public String getGroupRoleAttributeValue() {
        return groupRoleAttributeValue;
    }

    public void setGroupRoleAttributeValue(String groupRoleAttributeValue) {
        this.groupRoleAttributeValue = groupRoleAttributeValue;
    }

    public String getUserObjectClassValue() {
        return userObjectClassValue;
    }

    public void setUserObjectClassValue(String userObjectClassValue) {
        this.userObjectClassValue = userObjectClassValue;
    }

}
