package com.mivirel.reporting.domain.security;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mivirel.reporting.domain.AbstractAuditingEntity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A role of one tenant. Its permissions are menu items (orb_role_permission). Users and groups
 * own the association to roles, so the user and group sets here are read-only views that the
 * client may send back (they are not written to JSON, which keeps user/role output acyclic).
 * Roles synchronised from an authority carry that authority and the role's key in it.
 */
@Entity
@Table(name = "orb_role")
public class Role extends AbstractAuditingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	@Column(name = "name", length = 100, nullable = false)
	private String name;

	@Column(name = "description", length = 2000)
	private String description;

	@Column(name = "auth_role_key", length = 255)
	private String authRoleKey;

	@ManyToOne
	@JoinColumn(name = "authority_id")
	private AuthorityDetail authority;

	/**
	 * Values the authority reported for the role, such as APPLICATION_ID and RESPONSIBILITY_ID of
	 * an Oracle EBS responsibility.
	 */
	@Column(name = "additional_info")
	private Map<String, Object> additionalInfo;

	@JsonIgnore
	@ManyToMany
	@JoinTable(name = "orb_role_permission", joinColumns = @JoinColumn(name = "role_id", referencedColumnName = "id"),
			inverseJoinColumns = @JoinColumn(name = "permission_id", referencedColumnName = "id"))
	private Set<MenuItem> menuItems = new HashSet<>();

	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	@ManyToMany(mappedBy = "roles")
	private Set<User> users = new HashSet<>();

	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	@ManyToMany(mappedBy = "roles")
	private Set<Group> groups = new HashSet<>();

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAuthRoleKey() {
		return authRoleKey;
	}

	public void setAuthRoleKey(String authRoleKey) {
		this.authRoleKey = authRoleKey;
	}

	public AuthorityDetail getAuthority() {
		return authority;
	}

	public void setAuthority(AuthorityDetail authority) {
		this.authority = authority;
	}

	public Map<String, Object> getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(Map<String, Object> additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	/**
	 * A role read from the tenant setup XML comes without the set, so it is created on first use.
	 */
	public Set<MenuItem> getMenuItems() {
		if (menuItems == null) {
			menuItems = new HashSet<>();
		}
		return menuItems;
	}

	public void setMenuItems(Set<MenuItem> menuItems) {
		this.menuItems = menuItems;
	}

	public Set<User> getUsers() {
		return users;
	}

	public void setUsers(Set<User> users) {
		this.users = users;
	}

	public Set<Group> getGroups() {
		return groups;
	}

	public void setGroups(Set<Group> groups) {
		this.groups = groups;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		Role other = (Role) o;
		return id != null && id.equals(other.id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return "Role{id=" + id + ", name='" + name + "', authRoleKey='" + authRoleKey + "'}";
	}
}
