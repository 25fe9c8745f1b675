/*
 * Active Directory variant of the LDAP definition, adding no fields.
 */
package com.mivirel.reporting.domain.security;

public class ActiveDirectoryAuthDefinition extends LdapAuthDefinition {

	private static final long serialVersionUID = 1L;

}
