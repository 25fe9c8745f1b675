/*
 * Audited JPA entity recording that one user has marked one meta object. The table's unique
 * constraint on (user_id, metaobject_id) lets each user and meta object pair appear only once.
 * Both associations are lazy and ignored by JSON, so the serialized form carries the id plus
 * whatever the auditing superclass adds.
 */
package com.mivirel.reporting.domain.metaobjects.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.domain.AbstractAuditingEntity;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.security.User;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * A Favourite.
 */
@Entity
@Table(name = "orb_favourite", uniqueConstraints = @UniqueConstraint(columnNames = { "user_id", "metaobject_id" }))
public class Favourite extends AbstractAuditingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	// Generated with the AUTO strategy, so it stays null until the entity is persisted.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "user_id")
	@JsonIgnore
	private User user;

	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "metaobject_id")
	@JsonIgnore
	private MetaObject metaObject;

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public MetaObject getMetaObject() {
		return metaObject;
	}

	public void setMetaObject(MetaObject metaObject) {
		this.metaObject = metaObject;
	}

	@Override
	public String toString() {
		// Concatenating user and metaObject calls their toString, which on lazy Hibernate proxies
		// may load them from the database.
		return "Favourite [id=" + id + ", user=" + user + ", metaObject=" + metaObject + "]";
	}

}
