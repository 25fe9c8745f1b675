package com.mivirel.reporting.domain.metaobjects.business.thin;

/**
 * One access entry of a meta object for the security export (XStream alias "mos"). The object is
 * named by its key and type, the grantee by role name (and authority role key) or user login;
 * either side may be null.
 */
public class TransMetaObjectSecurity implements ITransBase {

	private static final long serialVersionUID = 1L;

	private String obj_key;
	private int obj_type;
	private int access;
	private String role;
	private String roleKey;
	private String user;

	public String getObj_key() {
		return obj_key;
	}

	public void setObj_key(String obj_key) {
		this.obj_key = obj_key;
	}

	public int getObj_type() {
		return obj_type;
	}

	public void setObj_type(int obj_type) {
		this.obj_type = obj_type;
	}

	public int getAccess() {
		return access;
	}

	public void setAccess(int access) {
		this.access = access;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getRoleKey() {
		return roleKey;
	}

	public void setRoleKey(String roleKey) {
		this.roleKey = roleKey;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public String toString() {
		return "TransMetaObjectSecurity [obj_key=" + obj_key + ", obj_type=" + obj_type + ", access=" + access
				+ ", role=" + role + ", roleKey=" + roleKey + ", user=" + user + "]";
	}

}
