/*
 * Maps one orb_user row to a JPA entity holding the sign-in data, profile fields and the links to
 * tenant, authority, roles and groups. The four fields marked JsonIgnore (password, activation
 * key, generated password, picture) stay out of Jackson output. Fields are read and written
 * through plain getters and setters; the one helper, addRole, recreates the role set when it is
 * null. Identity rests on the generated id alone, so a user object matches stored users only once
 * it has been persisted.
 */
package com.mivirel.reporting.domain.security;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.domain.AbstractAuditingEntity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * An Orbit user of one tenant. Roles and groups are owned here (orb_user_role, orb_user_group);
 * a user holds the permissions of its own roles and of the roles of its groups.
 * <p>
 * TENANT_ID is the tenant discriminator written by EclipseLink from the entity manager's tenant,
 * so the tenant association only reads it. Users are equal when their ids are equal, so users
 * sent back by the client match the stored ones.
 */
@Entity
@Table(name = "orb_user")
public class User extends AbstractAuditingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Generated on persist with strategy AUTO, so it is null on a new instance; equals and
	 * hashCode read only this field.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	@Column(name = "login", length = 100, nullable = false)
	private String login;

	/**
	 * JsonIgnore drops the field from both Jackson output and Jackson input, so a password can be
	 * neither read nor set through a serialized user.
	 */
	@JsonIgnore
	@Column(name = "password", length = 100)
	private String password;

	@Column(name = "first_name", length = 100)
	private String firstName;

	@Column(name = "last_name", length = 100)
	private String lastName;

	@Column(name = "email", length = 100)
	private String email;

	/**
	 * Primitive and not nullable, so a new user starts unactivated and the column cannot receive
	 * null.
	 */
	@Column(name = "activated", nullable = false)
	private boolean activated = false;

	@Column(name = "lang_key", length = 10)
	private String langKey;

	@JsonIgnore
	@Column(name = "activation_key", length = 20)
	private String activationKey;

	/**
	 * Plain password generated at creation or reset, kept until the user first signs in.
	 */
	@JsonIgnore
	@Column(name = "generated_password", length = 100)
	private String generatedPassword;

	/**
	 * The user's id in the external authority (for example the Oracle EBS user id).
	 */
	@Column(name = "auth_user_id")
	private Long authUserId;

	/**
	 * JSON map of the user name attributes read from the authority (LDAP).
	 */
	@Column(name = "auth_username_pool", length = 2000)
	private String authUsernamePool;

	@Column(name = "settings")
	private Map<String, Object> settings;

	@Column(name = "additional_info")
	private Map<String, Object> additionalInfo;

	/**
	 * Stored as a large object and left out of JSON, so a serialized user carries no picture
	 * bytes.
	 */
	@JsonIgnore
	@Lob
	@Column(name = "profile_picture")
	private byte[] profilePicture;

	@ManyToOne
	@JoinColumn(name = "TENANT_ID", insertable = false, updatable = false)
	private Tenant tenant;

	/**
	 * The authority the user signs in through; null for users kept by Orbit itself.
	 */
	@ManyToOne
	@JoinColumn(name = "authority_id")
	private Authority authority;

	/**
	 * Persisting a user cascades to the roles in this set, so a new Role added through addRole is
	 * inserted along with the user.
	 */
	@ManyToMany(cascade = CascadeType.PERSIST)
	@JoinTable(name = "orb_user_role", joinColumns = @JoinColumn(name = "user_id", referencedColumnName = "id"),
			inverseJoinColumns = @JoinColumn(name = "role_id", referencedColumnName = "id"))
	private Set<Role> roles = new HashSet<>();

	/**
	 * No cascade here, unlike roles: each group put in this set must already be persisted before
	 * the user is saved.
	 */
	@ManyToMany
	@JoinTable(name = "orb_user_group", joinColumns = @JoinColumn(name = "user_id", referencedColumnName = "id"),
			inverseJoinColumns = @JoinColumn(name = "group_id", referencedColumnName = "id"))
	private Set<Group> groups = new HashSet<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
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

	public boolean getActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public String getLangKey() {
		return langKey;
	}

	public void setLangKey(String langKey) {
		this.langKey = langKey;
	}

	public String getActivationKey() {
		return activationKey;
	}

	public void setActivationKey(String activationKey) {
		this.activationKey = activationKey;
	}

	public String getGeneratedPassword() {
		return generatedPassword;
	}

	public void setGeneratedPassword(String generatedPassword) {
		this.generatedPassword = generatedPassword;
	}

	public Long getAuthUserId() {
		return authUserId;
	}

	public void setAuthUserId(Long authUserId) {
		this.authUserId = authUserId;
	}

	public String getAuthUsernamePool() {
		return authUsernamePool;
	}

	public void setAuthUsernamePool(String authUsernamePool) {
		this.authUsernamePool = authUsernamePool;
	}

	public Map<String, Object> getSettings() {
		return settings;
	}

	public void setSettings(Map<String, Object> settings) {
		this.settings = settings;
	}

	public Map<String, Object> getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(Map<String, Object> additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public byte[] getProfilePicture() {
		return profilePicture;
	}

	public void setProfilePicture(byte[] profilePicture) {
		this.profilePicture = profilePicture;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public Authority getAuthority() {
		return authority;
	}

	public void setAuthority(Authority authority) {
		this.authority = authority;
	}

	public Set<Role> getRoles() {
		return roles;
	}

	public void setRoles(Set<Role> roles) {
		this.roles = roles;
	}

	/**
	 * setRoles can leave the field null; this creates an empty set first so the add cannot fail.
	 * Adding a role the set already holds leaves it unchanged.
	 */
	public void addRole(Role role) {
		if (roles == null) {
			roles = new HashSet<>();
		}
		roles.add(role);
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
		// getClass must match exactly, so an instance of a subclass of User is not equal to a
		// plain User.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		User other = (User) o;
		// A null id makes the result false, even against another unsaved user. Two new users with
		// login "ann" are therefore unequal, while a user sent back with id 7 equals the stored
		// user 7.
		return id != null && id.equals(other.id);
	}

	@Override
	public int hashCode() {
		// Hashes the id so equal users share a bucket. An unsaved user hashes to 0, and the value
		// changes once the id is assigned, so add users to hash sets only after they are
		// persisted.
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		// Lists only scalar profile fields. Password, keys, picture, tenant, authority, roles and
		// groups are left out, so printing a user reads no association.
		return "User{id=" + id + ", login='" + login + "', firstName='" + firstName + "', lastName='" + lastName
				+ "', email='" + email + "', activated=" + activated + ", langKey='" + langKey + "'}";
	}
}
