package com.mivirel.reporting.multitenant;

/**
 * A row of orb_tenant as the licence monitoring reads it with BeanPropertyRowMapper; the property
 * names follow the selected column names (shortName, admin_user_id as adminuserid).
 */
public class TenantDTO {

	private Long id;
	private String name;
	private String email;
	private String shortname;
	private String adminuserid;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getShortname() {
		return shortname;
	}

	public void setShortname(String shortname) {
		this.shortname = shortname;
	}

	public String getAdminuserid() {
		return adminuserid;
	}

	public void setAdminuserid(String adminuserid) {
		this.adminuserid = adminuserid;
	}
}
