/*
 * Mutable, Serializable base for the collaboration responses. The booleans start false, and id,
 * createdBy and createdDate start null until set, so an unset field still appears in output with
 * that default.
 */
package com.mivirel.reporting.collaboration.controller.response;

import java.io.Serializable;
import java.util.Date;

/**
 * Fields every collaboration response carries.
 */
public class BaseCollaborationResponseDTO implements Serializable {

	/**
	 * Each subclass declares its own serialVersionUID, so this one covers only this class's
	 * fields.
	 */
	private static final long serialVersionUID = 1L;

	private Long id;
	/**
	 * active and status are independent flags; both default to false.
	 */
	private boolean active;
	private boolean status;
	private String createdBy;
	private Date createdDate;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}
}
