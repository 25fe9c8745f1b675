/*
 * String constants declared in an interface. The lowercase ones hold directory attribute names
 * such as sAMAccountName and cn, and the first two hold other key strings.
 */
package com.mivirel.reporting.security;

public interface LDAPUserAttributeConstants {

    static final String authUserPoolEntry = "AUTH_USER_POOL_";
    static final String roleAuthNameKey = "CTX_ROLE_AUTH_NAME_KEY";

    static final String displayName = "displayName";
    static final String givenName = "givenName";
    static final String name = "name";
    static final String sAMAccountName = "sAMAccountName";
    static final String userPrincipalName = "userPrincipalName";
    static final String servicePrincipalName = "servicePrincipalName";
    static final String cn = "cn";


}
