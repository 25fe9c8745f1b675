/*
 * Spring LDAP mapper that turns one directory entry's attributes into an AuthorityUser. The
 * attribute names it reads are configurable through setters and should be set before the mapper is
 * used. Mapping takes the login from the user-name attribute and derives the activation state from
 * the account-control value. It then copies optional name and email attributes, collects any
 * configured alternative username attributes into a map and, last, reads the distinguished name.
 */
package com.mivirel.reporting.security.impl;

import com.mivirel.reporting.security.AuthorityUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.AttributesMapper;

public class AuthorityUserAttributeMapper implements AttributesMapper<AuthorityUser> {

    private static final Logger logger = LoggerFactory.getLogger(AuthorityUserAttributeMapper.class);

    private String firstNameAttr = "givenName";
    private String lastNameAttr = "sn";
    private String emailAttr = "mail";
    private String dnAttr = "distinguishedName";

    /**
     * Defaults to uid; mapFromAttributes reads it without a null check, so every entry must carry
     * this attribute.
     */
    private String userNameAttrValue = "uid";

    // attribute holding the account control flags (enabled / disabled state)
    private String userAccountControl = "userAccountControl";

    // additional attribute names whose values are collected as alternative usernames
    private final List<String> usernamePool = new ArrayList<>();

    @Override
    public AuthorityUser mapFromAttributes(Attributes attributes) throws NamingException {

        logger.trace("LDAP attributes : {}", attributes);

        AuthorityUser user = new AuthorityUser();

        // Keyed by attribute name and holding that attribute's first value, for each pool
        // attribute present in the entry.
        Map<String, String> authUsernamePool = new HashMap<>();

        Attribute uid = attributes.get(userNameAttrValue);
        user.setLogin((String) uid.get());

        Attribute userAccountControl = attributes.get(this.userAccountControl);
        if (userAccountControl != null) {
            // account control values treated as enabled or disabled; other values leave the activation unchanged
            List<Long> enabledAccounts = Arrays.asList(544L, 512L, 66048L, 66080L, 262656L);
            List<Long> disabledAccounts = Arrays.asList(514L, 546L, 2L, 66050L, 66082L, 262658L, 262690L, 328194L, 328226L);
            Object userAccountControlObject = userAccountControl.get();

            if (userAccountControlObject != null) {
                // The value is parsed as a decimal string, e.g. "512" marks the user active and
                // "514" inactive, while a number in neither list leaves the AuthorityUser default
                // untouched; a non-numeric string throws NumberFormatException.
                Long userAccount = Long.valueOf((String) userAccountControlObject);
                if (disabledAccounts.contains(userAccount)) {
                    logger.info("LDAP user account is disabled : {}", user.getLogin());
                    user.setActivated(false);
                }else if (enabledAccounts.contains(userAccount)) {
                    logger.info("LDAP user account is enabled : {}", user.getLogin());
                    user.setActivated(true);
                }

                logger.debug("LDAP user account status value : {}", userAccountControlObject);
            }
        }else{
            // Entries without the account-control attribute are treated as active.
            user.setActivated(true);
        }

        Attribute cn = attributes.get(firstNameAttr);
        if (cn != null) {
            // When the attribute is present but blank, the login is used instead; when it is
            // absent, no first name is set.
            user.setFirstName((String) cn.get());

            if(StringUtils.isBlank(user.getFirstName())){
                // if first name is null then we are setting the login as first name.
                user.setFirstName(user.getLogin());
            }
        }

        Attribute sn = attributes.get(lastNameAttr);
        if (sn != null) {
            user.setLastName((String) sn.get());
        }

        Attribute mail = attributes.get(emailAttr);
        if (mail != null) {
            user.setEmail((String) mail.get());
        }

        // Pool attributes missing from the entry are skipped, and a NamingException on one of them
        // is logged without stopping the mapping.
        if(CollectionUtils.isNotEmpty(usernamePool)) {
            usernamePool.forEach(pool -> {
                Attribute attribute = attributes.get(pool);
                if (attribute != null) {
                    try {
                        authUsernamePool.put(pool, (String) attribute.get());
                    } catch (NamingException e) {
                        logger.error("Naming exception occurred while attribute get", e);
                    }
                }
            });
        }

        user.setAuthUsernamePool(authUsernamePool);

        // Read last and without a null check, so an entry lacking the configured DN attribute
        // fails here after every other field is filled.
        user.setDistinguishedName((String)attributes.get(dnAttr).get());

        return user;
    }

    public String getFirstNameAttr() {
        return firstNameAttr;
    }

    public void setFirstNameAttr(String firstNameAttr) {
        this.firstNameAttr = firstNameAttr;
    }

    public String getLastNameAttr() {
        return lastNameAttr;
    }

    public void setLastNameAttr(String lastNameAttr) {
        this.lastNameAttr = lastNameAttr;
    }

    public String getEmailAttr() {
        return emailAttr;
    }

    public void setEmailAttr(String emailAttr) {
        this.emailAttr = emailAttr;
    }

    /**
     * @return the userNameAttrValue
     */
    public String getUserNameAttrValue() {
        return userNameAttrValue;
    }

    /**
     * @param userNameAttrValue the userNameAttrValue to set
     */
    public void setUserNameAttrValue(String userNameAttrValue) {
        this.userNameAttrValue = userNameAttrValue;
    }

    public String getUserAccountControl() {
        return userAccountControl;
    }

    public void setUserAccountControl(String userAccountControl) {
        this.userAccountControl = userAccountControl;
    }

    /**
     * Add LDAP authentication username attribute value. The value will be stored in the pool.
     *
     * @param name the LDAP attribute name which holds the username value.
     * @return (true/false)
     * 1. True  -> If success.
     * 2. False -> If not success.
     */
    public boolean addUsernamePool(String name) {

        // The pool is an ArrayList, so a duplicate name is added again; mapping then writes the
        // same map key twice with the same value.
        boolean added = usernamePool.add(name);

        if (added)
            logger.debug("Username attribute added to pool {}", name);

        return added;
    }

    public String getDnAttr() {
        return dnAttr;
    }

    public void setDnAttr(String dnAttr) {
        this.dnAttr = dnAttr;
    }
}
