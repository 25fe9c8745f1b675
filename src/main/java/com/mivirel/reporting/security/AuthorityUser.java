/*
 * Mutable bean that the code reading an outside directory fills in and the sync code reads; it
 * checks nothing itself. login, the name fields, email, langKey and activated describe the user,
 * authUserId and distinguishedName name it at the source, and roles lists the AuthorityRole
 * entries found for it.
 */
package com.mivirel.reporting.security;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user as an outside authority (LDAP, AD, Oracle ERP, PeopleSoft, Fusion, ...) reports it,
 * before it is synced into an Orbit user.
 */
public class AuthorityUser {

    private String login;
    private String firstName;
    private String lastName;
    private String email;
    private String langKey;
    /**
     * Primitive, so a user whose source never sets it counts as not activated.
     */
    private boolean activated;
    private Long authUserId;
    private String distinguishedName;
    /** The name under which the authorization roles were looked up (AD / LDAP username pool). */
    private String authPrincipalName;
    /** Alternative user names by attribute name. */
    private Map<String, String> authUsernamePool;
    /**
     * Starts as an empty HashMap, so values can be put without a null check;
     * setAdditionalInfo(null) removes that guarantee.
     */
    private Map<String, Object> additionalInfo = new HashMap<>();
    /**
     * Unlike additionalInfo it starts null, so a reader must handle null as well as an empty list.
     */
    private List<AuthorityRole> roles;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLangKey() {
        return langKey;
    }

    public void setLangKey(String langKey) {
        this.langKey = langKey;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public Long getAuthUserId() {
        return authUserId;
    }

    public void setAuthUserId(Long authUserId) {
        this.authUserId = authUserId;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public String getAuthPrincipalName() {
        return authPrincipalName;
    }

    public void setAuthPrincipalName(String authPrincipalName) {
        this.authPrincipalName = authPrincipalName;
    }

    public Map<String, String> getAuthUsernamePool() {
        return authUsernamePool;
    }

    public void setAuthUsernamePool(Map<String, String> authUsernamePool) {
        this.authUsernamePool = authUsernamePool;
    }

    public Map<String, Object> getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(Map<String, Object> additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public List<AuthorityRole> getRoles() {
        return roles;
    }

    public void setRoles(List<AuthorityRole> roles) {
        this.roles = roles;
    }

    @Override
    public String toString() {
        // Prints login, names, email, activated and authUserId only. distinguishedName,
        // authPrincipalName, the username pool, additionalInfo and roles are left out of the text.
        return "AuthorityUser [login=" + login + ", firstName=" + firstName + ", lastName=" + lastName + ", email="
                + email + ", activated=" + activated + ", authUserId=" + authUserId + "]";
    }
}
