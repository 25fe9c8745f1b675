/*
 * Maps a snapshot attached to a collaboration thread by a collaboration user, stored in its own
 * table joined to the MetaObject row by id. Identity for equals and hashCode is the pair of thread
 * id and snapshot id, the same pair the unique constraint covers, so one snapshot can be attached
 * to a thread only once. Both methods read through the thread and snapshot associations, so those
 * must be set before an instance is compared or put in a hash-based collection.
 */
package com.mivirel.reporting.collaboration.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;

import java.util.Date;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

/**
 * CollaborationThread Snapshot.
 * 
 * 
 */
@Entity
@Table(name = "orb_collab_collabshot", uniqueConstraints = { @UniqueConstraint(columnNames = {
		"coll_thread_id", "snapshot_id" }) })
@DiscriminatorValue("24")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@JsonIgnoreProperties(ignoreUnknown = true)
public class CollaborationSnapshot extends MetaObject {

	private static final long serialVersionUID = 1L;

	// Written only on insert and required, so the attach time cannot change once the row exists.
	@Column(name = "attached_at", updatable = false, nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date attachedAt;

	// The annotations' collaborationSnapshot field owns this link, and cascade ALL carries persist
	// and remove from this snapshot to its annotations. The set is loaded lazily and left out of
	// JSON.
	@OneToMany(targetEntity = CollaborationSnapshotAnnotation.class, cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "collaborationSnapshot")
	@JsonIgnore
	private Set<CollaborationSnapshotAnnotation> collaborationSnapshotAnnotations;

	// many-to-one association to CollaborationThread
	@ManyToOne
	@JoinColumn(name = "coll_thread_id", nullable = false)
	private CollaborationThread collaborationThread;

	// many-to-one association to CollaborationUser
	@ManyToOne
	@JoinColumn(name = "coll_user_id", nullable = false)
	private CollaborationUser collaborationUser;

	// many-to-one association to Snapshot
	@ManyToOne
	@JoinColumn(name = "snapshot_id", nullable = false)
	private Snapshot snapshot;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires the exact same runtime class, so an instance of a subclass is never equal to a
		// CollaborationSnapshot.
		if (obj == null || (this.getClass() != obj.getClass()))
			return false;
		CollaborationSnapshot other = (CollaborationSnapshot) obj;
		// Thread ids are compared first. Two null ids count as equal, so two unsaved threads do
		// not by themselves make objects differ.
		if (this.getCollaborationThread().getId() == null) {
			if (other != null
					&& other.getCollaborationThread().getId() != null)
				return false;
		} else if (other != null
				&& !this.getCollaborationThread().getId()
						.equals(other.getCollaborationThread().getId()))
			return false;
		// The snapshot ids follow the same null rule; the objects are equal only when both the
		// thread id and the snapshot id match.
		if (this.getSnapshot().getId() == null) {
			if (other != null && other.getSnapshot().getId() != null)
				return false;
		} else if (other != null
				&& !this.getSnapshot().getId()
						.equals(other.getSnapshot().getId()))
			return false;
		return true;
	}

	/**
	 * @return the attachedAt
	 */
	public Date getAttachedAt() {
		return this.attachedAt;
	}

	/**
	 * @return the collaborationSnapshotAnnotations
	 */
	public Set<CollaborationSnapshotAnnotation> getCollaborationSnapshotAnnotations() {
		return this.collaborationSnapshotAnnotations;
	}

	/**
	 * @return the collaborationThread
	 */
	public CollaborationThread getCollaborationThread() {
		return this.collaborationThread;
	}

	/**
	 * @return the collaborationUser
	 */
	public CollaborationUser getCollaborationUser() {
		return this.collaborationUser;
	}

	/**
	 * @return the snapshot
	 */
	public Snapshot getSnapshot() {
		return this.snapshot;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes the same two ids as equals, so equal objects always get equal hashes. For
		// example, with a null thread id and snapshot id 5L, result becomes 31*31+0 = 961, then
		// 31*961+5 = 29796.
		final int prime = 31;
		int result = 31;
		result = prime
				* result
				+ ((this.getCollaborationThread().getId() == null) ? 0 : this
						.getCollaborationThread().getId().hashCode());
		result = prime
				* result
				+ ((this.getSnapshot().getId() == null) ? 0 : this
						.getSnapshot().getId().hashCode());
		return result;
	}

	/**
	 * @param attachedAt
	 *            the attachedAt to set
	 */
	public void setAttachedAt(Date attachedAt) {
		this.attachedAt = attachedAt;
	}

	/**
	 * @param collaborationSnapshotAnnotations
	 *            the collaborationSnapshotAnnotations to set
	 */
	public void setCollaborationSnapshotAnnotations(
			Set<CollaborationSnapshotAnnotation> collaborationSnapshotAnnotations) {
		this.collaborationSnapshotAnnotations = collaborationSnapshotAnnotations;
	}

	/**
	 * @param collaborationThread
	 *            the collaborationThread to set
	 */
	public void setCollaborationThread(CollaborationThread collaborationThread) {
		this.collaborationThread = collaborationThread;
	}

	/**
	 * @param collaborationUser
	 *            the collaborationUser to set
	 */
	public void setCollaborationUser(CollaborationUser collaborationUser) {
		this.collaborationUser = collaborationUser;
	}

	/**
	 * @param snapshot
	 *            the snapshot to set
	 */
	public void setSnapshot(Snapshot snapshot) {
		this.snapshot = snapshot;
	}
}
