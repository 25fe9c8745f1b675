/*
 * Maps a user group to orb_group with its roles and members. The group side writes orb_group_role
 * through its roles set, while membership rows come from the user side. Equality in sets and maps
 * rests on the database id alone.
 */
package com.mivirel.reporting.domain.security;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.mivirel.reporting.domain.AbstractAuditingEntity;

import java.io.Serializable;
import java.util.HashSet;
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
import javax.persistence.Table;

/**
 * A group of users; its members hold the group's roles (orb_group_role). Users own the
 * membership (orb_user_group), so the user set is only read here and not written to JSON.
 */
@Entity
@Table(name = "orb_group")
public class Group extends AbstractAuditingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	/**
	 * Required and at most 100 characters; no uniqueness is declared here.
	 */
	@Column(name = "name", length = 100, nullable = false)
	private String name;

	@Column(name = "description", length = 2000)
	private String description;

	@ManyToMany
	@JoinTable(name = "orb_group_role", joinColumns = @JoinColumn(name = "group_id", referencedColumnName = "id"),
			inverseJoinColumns = @JoinColumn(name = "role_id", referencedColumnName = "id"))
	private Set<Role> roles = new HashSet<>();

	/**
	 * Adding or removing a user only in this set changes no orb_user_group row. The change must be
	 * made on the user's groups set, which owns the join.
	 */
	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	@ManyToMany(mappedBy = "groups")
	private Set<User> users = new HashSet<>();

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

	public Set<Role> getRoles() {
		return roles;
	}

	public void setRoles(Set<Role> roles) {
		this.roles = roles;
	}

	public Set<User> getUsers() {
		return users;
	}

	public void setUsers(Set<User> users) {
		this.users = users;
	}

	/**
	 * An unsaved group (null id) equals only itself. Saved groups are equal when their ids match,
	 * whatever their names or roles.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		Group other = (Group) o;
		return id != null && id.equals(other.id);
	}

	/**
	 * A null id hashes to 0, so a group placed in a hashed set before its id is assigned sits
	 * under a different hash afterwards.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	/**
	 * Prints only id and name, so it touches neither many-to-many collection.
	 */
	@Override
	public String toString() {
		return "Group{id=" + id + ", name='" + name + "'}";
	}
}
