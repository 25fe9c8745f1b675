/*
 * Describes a thread for the client: its name, description, owner, a status string, and per-thread
 * flags. It inherits id, createdBy, createdDate and the active and status booleans.
 */
package com.mivirel.reporting.collaboration.controller.response;

import java.util.Date;

public class CollaborationThreadResponseDTO extends BaseCollaborationResponseDTO {

	/**
	 * Declared separately from the parent's, as Java serialization requires for each class.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private boolean archive;
	private Long ownerId;
	/**
	 * A Date, not a number, despite the name.
	 */
	private Date ownerVersion;
	/**
	 * A string kept alongside the inherited boolean status; the two are set independently.
	 */
	private String statusValue;
	/**
	 * associated and removable default to false until set.
	 */
	private boolean associated;
	private boolean removable;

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

	public boolean isArchive() {
		return archive;
	}

	public void setArchive(boolean archive) {
		this.archive = archive;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public Date getOwnerVersion() {
		return ownerVersion;
	}

	public void setOwnerVersion(Date ownerVersion) {
		this.ownerVersion = ownerVersion;
	}

	public String getStatusValue() {
		return statusValue;
	}

	public void setStatusValue(String statusValue) {
		this.statusValue = statusValue;
	}

	public boolean isAssociated() {
		return associated;
	}

	public void setAssociated(boolean associated) {
		this.associated = associated;
	}

	public boolean isRemovable() {
		return removable;
	}

	public void setRemovable(boolean removable) {
		this.removable = removable;
	}
}
