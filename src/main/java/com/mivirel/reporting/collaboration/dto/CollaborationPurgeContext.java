/*
 * Mutable bag of purge criteria, filled through setters; every field is null until set. toString
 * prints all four fields, so the object can be logged whole.
 */
package com.mivirel.reporting.collaboration.dto;

import com.mivirel.reporting.collaboration.enums.CollaborationItemTypes;
import java.util.Date;
import java.util.Set;

/**
 * What a collaboration purge removes: items of one type created before a date and/or by some users.
 */
public class CollaborationPurgeContext {

	private CollaborationItemTypes collaborationItemTypes;
	private Date date;
	/**
	 * A Set, so a user id given twice counts once. A null set and an empty set are distinct
	 * states.
	 */
	private Set<Long> userIds;
	private String owner;

	public CollaborationItemTypes getCollaborationItemTypes() {
		return collaborationItemTypes;
	}

	public void setCollaborationItemTypes(CollaborationItemTypes collaborationItemTypes) {
		this.collaborationItemTypes = collaborationItemTypes;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Set<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(Set<Long> userIds) {
		this.userIds = userIds;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	@Override
	public String toString() {
		// A null field prints as "null", and the date uses Date.toString, which renders in the
		// JVM's default time zone.
		return "CollaborationPurgeContext [collaborationItemTypes=" + collaborationItemTypes + ", date=" + date
				+ ", userIds=" + userIds + ", owner=" + owner + "]";
	}
}
