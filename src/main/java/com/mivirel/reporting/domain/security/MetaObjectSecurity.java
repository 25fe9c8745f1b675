/*
 * Maps one access grant to orb_meta_object_security: a required meta object, an optional role,
 * user and category, and an integer access level. The class holds the values only. It neither
 * checks which of role and user is set nor defines equals or hashCode, so instances compare by
 * object identity.
 */
package com.mivirel.reporting.domain.security;

import com.mivirel.reporting.domain.AbstractAuditingEntity;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One grant of access to a meta object, either to a role or to a user. A grant with a category
 * narrows a logical column's access to that business object (category). access is the granted
 * access level.
 */
@Entity
@Table(name = "orb_meta_object_security")
public class MetaObjectSecurity extends AbstractAuditingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "meta_object_id", nullable = false)
	private MetaObject metaObject;

	/**
	 * Both role and user may be null at the column level; the class leaves the choice between them
	 * to its callers.
	 */
	@ManyToOne
	@JoinColumn(name = "role_id")
	private Role role;

	@ManyToOne
	@JoinColumn(name = "user_id")
	private User user;

	/**
	 * Optional; when left null, the grant is not tied to a business object.
	 */
	@ManyToOne
	@JoinColumn(name = "category_id")
	private Category category;

	/**
	 * A primitive int, so a grant created without setAccess stores 0 as its level.
	 */
	@Column(name = "access_level")
	private int access;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public MetaObject getMetaObject() {
		return metaObject;
	}

	public void setMetaObject(MetaObject metaObject) {
		this.metaObject = metaObject;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public int getAccess() {
		return access;
	}

	public void setAccess(int access) {
		this.access = access;
	}
}
