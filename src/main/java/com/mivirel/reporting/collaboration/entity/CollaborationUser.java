/*
 * Maps one user's membership in one collaboration thread as a JPA entity, joined to its MetaObject
 * row by id and held by a unique key to one row per user and thread. The public getters and
 * setters delegate to the _persistence_get_ and _persistence_set_ methods, which run the fetch
 * check before each read and write and pass every write to _persistence_propertyChange with its
 * old and new value. EclipseLink reaches the same fields by attribute name through
 * _persistence_get and _persistence_set, and makes copies through _persistence_new and
 * _persistence_post_clone. Equality and hashing combine the inherited MetaObject result with the
 * thread, the status flag and the user, never the four child collections.
 */
package com.mivirel.reporting.collaboration.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.security.User;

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
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

/**
 * The unique constraint rejects a second row with the same user_id and coll_thread_id pair, so
 * adding one user to one thread twice fails when the row is written; nothing in this class checks
 * for it first.
 */
@Entity
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@Table(name = "orb_collab_user", uniqueConstraints = @UniqueConstraint(columnNames = { "user_id", "coll_thread_id" }))
@DiscriminatorValue(value = "23")
public class CollaborationUser extends MetaObject implements PersistenceWeaved, PersistenceObject,
		PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking
{
	private static final long serialVersionUID = 1L;
	// Each of the four collections is owned by the collaborationUser field on the child side, is
	// loaded lazily, is left out of JSON and cascades every operation, so removing this entity
	// also removes its annotations, snapshots, posts and voting requests.
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "collaborationUser")
	@JsonIgnore
	private Set<CollaborationSnapshotAnnotation> collaborationSnapshotAnnotations;
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "collaborationUser")
	@JsonIgnore
	private Set<CollaborationSnapshot> collaborationSnapshots;
	// The thread and user links keep JPA's default eager fetch and are read straight from their
	// fields, with no value holder as Snapshot uses for its owner; both join columns are required.
	@ManyToOne
	@JoinColumn(name = "coll_thread_id", nullable = false)
	private CollaborationThread collaborationThread;
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "collaborationUser", cascade = CascadeType.ALL)
	@JsonIgnore
	private Set<CollaborationThreadPost> collaborationThreadPosts;
	// A primitive, so a new instance starts as false and the column can never receive null from
	// this field.
	@Column(name = "status", nullable = false)
	@NotNull
	private boolean status;
	@ManyToOne
	@JoinColumn(name = "user_id", nullable = false)
	private User user;
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "collaborationUser")
	@JsonIgnore
	private Set<VotingRequest> votingRequests;

	/*
	 * (non-Javadoc)
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(final Object obj)
	{
		// Checks run in this order: identity, then the inherited MetaObject equality, then the
		// exact class so a subclass never equals a plain CollaborationUser, then thread, status
		// and user.
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		CollaborationUser other = (CollaborationUser) obj;
		// Each reference is read through its accessor, so comparing two instances runs the fetch
		// check on both sides; two null references count as equal.
		if (this._persistence_get_collaborationThread() == null) {
			if (other._persistence_get_collaborationThread() != null)
				return false;
		}
		else if (!this._persistence_get_collaborationThread().equals(other._persistence_get_collaborationThread()))
			return false;
		if (this._persistence_get_status() != other._persistence_get_status())
			return false;
		if (this._persistence_get_user() == null) {
			if (other._persistence_get_user() != null)
				return false;
		}
		else if (!this._persistence_get_user().equals(other._persistence_get_user()))
			return false;
		return true;
	}

	/**
	 * @return the collaborationSnapshotAnnotations
	 */
	public Set<CollaborationSnapshotAnnotation> getCollaborationSnapshotAnnotations()
	{
		return this._persistence_get_collaborationSnapshotAnnotations();
	}

	/**
	 * @return the collaborationSnapshots
	 */
	public Set<CollaborationSnapshot> getCollaborationSnapshots()
	{
		return this._persistence_get_collaborationSnapshots();
	}

	/**
	 * @return the collaborationThread
	 */
	public CollaborationThread getCollaborationThread()
	{
		return this._persistence_get_collaborationThread();
	}

	/**
	 * @return the user
	 */
	public User getUser()
	{
		return this._persistence_get_user();
	}

	/*
	 * (non-Javadoc)
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Folds the inherited hash with the three fields equals compares: a null reference adds 0,
		// status adds 1231 for true and 1237 for false. With an inherited hash of 1, no thread,
		// status true and no user: 31*1+0 = 31, 31*31+1231 = 2192, 2192*31+0 = 67952.
		final int prime = 31;
		int result = super.hashCode();
		result = (prime * result) + ((this._persistence_get_collaborationThread() == null) ? 0 : this._persistence_get_collaborationThread().hashCode());
		// Because status feeds the hash, calling setStatus on an instance held in a HashSet leaves
		// it in the wrong bucket; remove it before the change and add it back after.
		result = (prime * result) + (this._persistence_get_status() ? 1231 : 1237);
		result = (prime * result) + ((this._persistence_get_user() == null) ? 0 : this._persistence_get_user().hashCode());
		return result;
	}

	/**
	 * @return the status
	 */
	public boolean isStatus()
	{
		return this._persistence_get_status();
	}

	/**
	 * @param collaborationSnapshotAnnotations
	 *            the collaborationSnapshotAnnotations to set
	 */
	public void setCollaborationSnapshotAnnotations(Set<CollaborationSnapshotAnnotation> collaborationSnapshotAnnotations)
	{
		this._persistence_set_collaborationSnapshotAnnotations(collaborationSnapshotAnnotations);
	}

	/**
	 * @param collaborationSnapshots
	 *            the collaborationSnapshots to set
	 */
	public void setCollaborationSnapshots(Set<CollaborationSnapshot> collaborationSnapshots)
	{
		this._persistence_set_collaborationSnapshots(collaborationSnapshots);
	}

	/**
	 * @param collaborationThread
	 *            the collaborationThread to set
	 */
	public void setCollaborationThread(CollaborationThread collaborationThread)
	{
		this._persistence_set_collaborationThread(collaborationThread);
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(boolean status)
	{
		this._persistence_set_status(status);
	}

	/**
	 * @param user
	 *            the user to set
	 */
	public void setUser(User user)
	{
		this._persistence_set_user(user);
	}

	/**
	 * @return the collaborationThreadPosts
	 */
	public Set<CollaborationThreadPost> getCollaborationThreadPosts()
	{
		return this._persistence_get_collaborationThreadPosts();
	}

	/**
	 * @param collaborationThreadPosts
	 *            the collaborationThreadPosts to set
	 */
	public void setCollaborationThreadPosts(Set<CollaborationThreadPost> collaborationThreadPosts)
	{
		this._persistence_set_collaborationThreadPosts(collaborationThreadPosts);
	}

	/**
	 * @return the votingRequests
	 */
	public Set<VotingRequest> getVotingRequests()
	{
		return this._persistence_get_votingRequests();
	}

	/**
	 * @param votingRequests the votingRequests to set
	 */
	public void setVotingRequests(Set<VotingRequest> votingRequests)
	{
		this._persistence_set_votingRequests(votingRequests);
	}

	// After the superclass step, the inherited listener, fetch group, session and primary key are
	// cleared, so the copy carries none of the source's tracking state.
	@Override
	public Object _persistence_post_clone()
	{
		super._persistence_post_clone();
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	// Ignores its argument and returns a blank instance for EclipseLink to fill in by attribute
	// name.
	@Override
	public Object _persistence_new(PersistenceObject obj)
	{
		return new CollaborationUser();
	}

	// Returns the raw field for a known attribute name with no fetch check and no change event,
	// handing any other name to MetaObject; status comes back boxed as a Boolean.
	@Override
	public Object _persistence_get(String attribute)
	{
		if (attribute == "votingRequests")
			return votingRequests;
		if (attribute == "collaborationSnapshots")
			return collaborationSnapshots;
		if (attribute == "collaborationThread")
			return collaborationThread;
		if (attribute == "collaborationSnapshotAnnotations")
			return collaborationSnapshotAnnotations;
		if (attribute == "user")
			return user;
		if (attribute == "collaborationThreadPosts")
			return collaborationThreadPosts;
		if (attribute == "status")
			return status;
		return super._persistence_get(attribute);
	}

	// Write counterpart of _persistence_get: the raw field is assigned with no change event, and
	// value is cast to the field's type, so a wrong type throws ClassCastException and a null
	// status throws NullPointerException on unboxing.
	@Override
	public void _persistence_set(String attribute, Object value)
	{
		if (attribute == "votingRequests")
			votingRequests = (Set)value;
		else if (attribute == "collaborationSnapshots")
			collaborationSnapshots = (Set)value;
		else if (attribute == "collaborationThread")
			collaborationThread = (CollaborationThread)value;
		else if (attribute == "collaborationSnapshotAnnotations")
			collaborationSnapshotAnnotations = (Set)value;
		else if (attribute == "user")
			user = (User)value;
		else if (attribute == "collaborationThreadPosts")
			collaborationThreadPosts = (Set)value;
		else if (attribute == "status")
			status = (Boolean)value;
		else
			super._persistence_set(attribute, value);
	}

	public Set _persistence_get_votingRequests()
	{
		// The fetch check runs before the set is returned; the set itself is handed back as is, so
		// adding to or removing from it makes no _persistence_propertyChange call here.
		_persistence_checkFetched("votingRequests");
		return votingRequests;
	}

	public void _persistence_set_votingRequests(Set votingRequests)
	{
		_persistence_checkFetchedForSet("votingRequests");
		// The change event must come before the assignment, because it is given
		// this.votingRequests as the old value and would see the new set if the order were
		// swapped.
		_persistence_propertyChange("votingRequests", this.votingRequests, votingRequests);
		this.votingRequests = votingRequests;
	}

	public Set _persistence_get_collaborationSnapshots()
	{
		_persistence_checkFetched("collaborationSnapshots");
		return collaborationSnapshots;
	}

	public void _persistence_set_collaborationSnapshots(Set collaborationSnapshots)
	{
		_persistence_checkFetchedForSet("collaborationSnapshots");
		_persistence_propertyChange("collaborationSnapshots", this.collaborationSnapshots, collaborationSnapshots);
		this.collaborationSnapshots = collaborationSnapshots;
	}

	public CollaborationThread _persistence_get_collaborationThread()
	{
		_persistence_checkFetched("collaborationThread");
		return collaborationThread;
	}

	public void _persistence_set_collaborationThread(CollaborationThread collaborationThread)
	{
		_persistence_checkFetchedForSet("collaborationThread");
		// As in the other setters, the old thread is reported before the reference is replaced.
		_persistence_propertyChange("collaborationThread", this.collaborationThread, collaborationThread);
		this.collaborationThread = collaborationThread;
	}

	public Set _persistence_get_collaborationSnapshotAnnotations()
	{
		_persistence_checkFetched("collaborationSnapshotAnnotations");
		return collaborationSnapshotAnnotations;
	}

	public void _persistence_set_collaborationSnapshotAnnotations(Set collaborationSnapshotAnnotations)
	{
		_persistence_checkFetchedForSet("collaborationSnapshotAnnotations");
		_persistence_propertyChange("collaborationSnapshotAnnotations", this.collaborationSnapshotAnnotations, collaborationSnapshotAnnotations);
		this.collaborationSnapshotAnnotations = collaborationSnapshotAnnotations;
	}

	public User _persistence_get_user()
	{
		_persistence_checkFetched("user");
		return user;
	}

	public void _persistence_set_user(User user)
	{
		_persistence_checkFetchedForSet("user");
		_persistence_propertyChange("user", this.user, user);
		this.user = user;
	}

	public Set _persistence_get_collaborationThreadPosts()
	{
		_persistence_checkFetched("collaborationThreadPosts");
		return collaborationThreadPosts;
	}

	public void _persistence_set_collaborationThreadPosts(Set collaborationThreadPosts)
	{
		_persistence_checkFetchedForSet("collaborationThreadPosts");
		_persistence_propertyChange("collaborationThreadPosts", this.collaborationThreadPosts, collaborationThreadPosts);
		this.collaborationThreadPosts = collaborationThreadPosts;
	}

	public boolean _persistence_get_status()
	{
		_persistence_checkFetched("status");
		return status;
	}

	public void _persistence_set_status(boolean status)
	{
		_persistence_checkFetchedForSet("status");
		// The flags are boxed because _persistence_propertyChange takes objects; no comparison
		// with the old value is made here before the call.
		_persistence_propertyChange("status", new Boolean(this.status), new Boolean(status));
		this.status = status;
	}
}
