/*
 * Links one user to one meta object in orb_recent_item through two lazy many-to-one joins. The row
 * itself has only a generated id and the inherited audit columns.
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
import javax.persistence.Table;

/**
 * A meta object (a report) a user opened lately. Opening it again replaces the row, so the audit
 * dates order the list.
 */
@Entity
@Table(name = "orb_recent_item")
public class RecentItem extends AbstractAuditingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	/**
	 * Lazy and hidden from JSON, so serializing a RecentItem neither loads nor writes the user.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "user_id")
	@JsonIgnore
	private User user;

	/**
	 * Treated the same way as the user: the JSON of a RecentItem never includes or loads the meta
	 * object.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "metaobject_id")
	@JsonIgnore
	private MetaObject metaObject;

	public Long getId() {
		return id;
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
		// Prints only the id, so logging never touches the lazy user or meta object proxies.
		return "RecentItem [id=" + id + "]";
	}
}
