package com.mivirel.reporting.domain.security;

/**
 * Connection and search settings of an LDAP directory; stored serialized in its AuthorityDetail.
 * The bind user's dn and password are used for the searches; blank bases or filters fall back to
 * the provider's defaults.
 */
public class LdapAuthDefinition implements AuthDefinition {

	private static final long serialVersionUID = 1L;

	private String serverUrl;
	private String baseDn;
	private String userDn;
	private String password;
	private String usersBase;
	private String usersFilter;
	private String groupsBase;
	private String groupsFilter;

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getBaseDn() {
		return baseDn;
	}

	public void setBaseDn(String baseDn) {
		this.baseDn = baseDn;
	}

	public String getUserDn() {
		return userDn;
	}

	public void setUserDn(String userDn) {
		this.userDn = userDn;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsersBase() {
		return usersBase;
	}

	public void setUsersBase(String usersBase) {
		this.usersBase = usersBase;
	}

	public String getUsersFilter() {
		return usersFilter;
	}

	public void setUsersFilter(String usersFilter) {
		this.usersFilter = usersFilter;
	}

	public String getGroupsBase() {
		return groupsBase;
	}

	public void setGroupsBase(String groupsBase) {
		this.groupsBase = groupsBase;
	}

	public String getGroupsFilter() {
		return groupsFilter;
	}

	public void setGroupsFilter(String groupsFilter) {
		this.groupsFilter = groupsFilter;
	}
}
