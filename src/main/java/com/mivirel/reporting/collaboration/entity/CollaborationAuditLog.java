package com.mivirel.reporting.collaboration.entity;

import com.mivirel.reporting.collaboration.enums.CollaborationAuditLogType;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The persistent class for the orb_collab_audit database table.
 * 
 */
@Entity
@Table(name = "orb_collab_audit")
public class CollaborationAuditLog implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * AUTO lets the JPA provider pick how ids are generated, and the id stays null until persist.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	/**
	 * With updatable = false, JPA leaves this column out of UPDATE statements. Changing it after
	 * the first persist has no effect in the database. The same holds for userName and source.
	 * This value must be set before persist because it is not nullable.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "audited_at", nullable = false, updatable = false)
	private Date auditedAt;

	@Column(name = "user_name", length = 100, nullable = false, updatable = false)
	private String userName;

	@Column(name = "source", nullable = false, updatable = false)
	private Long source; // Source of the Action.

	/**
	 * Unlike the fields above, this one can be updated. STRING stores the constant's name, so
	 * renaming a CollaborationAuditLogType constant stops existing rows from loading. Reordering
	 * the constants does not.
	 */
	@Column(name = "audit_type", nullable = false)
	@Enumerated(EnumType.STRING)
	private CollaborationAuditLogType collaborationAuditLogType; // Audit Action
																	// Type

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the auditedAt
	 */
	public Date getAuditedAt() {
		return auditedAt;
	}

	/**
	 * @param auditedAt
	 *            the auditedAt to set
	 */
	public void setAuditedAt(Date auditedAt) {
		this.auditedAt = auditedAt;
	}

	/**
	 * @return the collaborationAuditLogType
	 */
	public CollaborationAuditLogType getCollaborationAuditLogType() {
		return collaborationAuditLogType;
	}

	/**
	 * @param collaborationAuditLogType
	 *            the collaborationAuditLogType to set
	 */
	public void setCollaborationAuditLogType(
			CollaborationAuditLogType collaborationAuditLogType) {
		this.collaborationAuditLogType = collaborationAuditLogType;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the source
	 */
	public Long getSource() {
		return source;
	}

	/**
	 * @param source
	 *            the source to set
	 */
	public void setSource(Long source) {
		this.source = source;
	}
}
