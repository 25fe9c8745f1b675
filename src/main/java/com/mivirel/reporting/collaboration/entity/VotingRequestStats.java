/*
 * Persists one vote in orb_collab_voting_stats: the voting user, the VotingRequest it belongs to,
 * the value cast and the time of voting, under a generated id. Unlike VotingConfig and
 * VotingRequest it extends no persistent superclass, so it holds its own persistence state. That
 * state covers the primary key object, cache key, change listener, session, fetch group, refresh
 * flag and REST link data, each transient or marked Transient. Public accessors delegate to
 * _persistence_ methods that test the fetch group before reading or setting a field and report
 * each set to the listener when one is installed.
 */
package com.mivirel.reporting.collaboration.entity;

import com.mivirel.reporting.collaboration.voting.VotingValueObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * A vote cast by a collaboration user on a voting request.
 */
@Entity
@Table(name = "orb_collab_voting_stats")
public class VotingRequestStats implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {
	private static final long	serialVersionUID	= 1L;
	/**
	 * Required user who cast the vote; many rows may point to the same user.
	 */
	@ManyToOne
	@JoinColumn(name = "coll_user_id", nullable = false)
	private CollaborationUser	collaborationUser;
	/**
	 * AUTO leaves the choice of generation strategy to the persistence provider; a new instance
	 * has a null id until one is assigned.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long				id;
	/**
	 * Stored as a full timestamp. updatable = false keeps the column out of UPDATE statements, so
	 * only the value present at insert is saved.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "voted_at", nullable = false, updatable = false)
	private Date				votedAt;
	/**
	 * Owning side of VotingRequest.votingRequestStats: this column, not the request's set, decides
	 * which request the vote belongs to.
	 */
	@ManyToOne
	@JoinColumn(name = "voting_request_id", nullable = false)
	private VotingRequest		votingRequest;
	@Column(name = "voting_value")
	private VotingValueObject	votingValue;

	public CollaborationUser getCollaborationUser() {
		return _persistence_get_collaborationUser();
	}

	public Long getId() {
		return _persistence_get_id();
	}

	public Date getVotedAt() {
		return _persistence_get_votedAt();
	}

	public VotingRequest getVotingRequest() {
		return _persistence_get_votingRequest();
	}

	/**
	 * @return the votingValue
	 */
	public VotingValueObject getVotingValue() {
		return _persistence_get_votingValue();
	}

	public void setCollaborationUser(CollaborationUser cUser) {
		this._persistence_set_collaborationUser(cUser);
	}

	public void setId(Long id) {
		this._persistence_set_id(id);
	}

	public void setVotedAt(Date votedAt) {
		this._persistence_set_votedAt(votedAt);
	}

	public void setVotingRequest(VotingRequest votingRequest) {
		this._persistence_set_votingRequest(votingRequest);
	}

	/**
	 * @param votingValue
	 *            the votingValue to set
	 */
	public void setVotingValue(VotingValueObject votingValue) {
		this._persistence_set_votingValue(votingValue);
	}

	// 		GENERATED WEAVED METHODS

    public Object _persistence_post_clone() {
        // Null the listener, fetch group, session and primary key.
        this._persistence_listener = null;
        // With no superclass there is no super call. Once these are cleared, the clone reports no
        // changes, because _persistence_propertyChange does nothing while the listener is null,
        // and it keeps no session, fetch group or key from the original.
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_shallow_clone() {
        // Object.clone makes a shallow field copy, so the clone shares the original's Date, user,
        // request and value objects. The Cloneable marker lets the call succeed, and any Throwable
        // is passed on unchecked.
        try {
            return super.clone();
        } catch(Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * The primary key of an instance, used internally by the persistence provider.
     */
    protected transient Object _persistence_primaryKey;
    /**
     * Returns the provider's primary key object, which is kept in _persistence_primaryKey apart
     * from the id field and is not kept in step with it here.
     */
    public Object _persistence_getId() {
        return _persistence_primaryKey;
    }
    public void _persistence_setId(Object key) {
        _persistence_primaryKey = key;
    }

    protected transient CacheKey _persistence_cacheKey;

    /**
     * Cache entry tied to this instance, stored and returned exactly as given.
     */
    public CacheKey _persistence_getCacheKey() {
        return _persistence_cacheKey;
    }

    public void _persistence_setCacheKey(CacheKey cacheKey) {
        _persistence_cacheKey = cacheKey;
    }

    protected transient PropertyChangeListener _persistence_listener;

    /*
     * new instance creation method
     */
    public Object _persistence_new(PersistenceObject original) {
        // Ignores the original and returns a blank instance with every field null.
        return new VotingRequestStats();
    }

    /**
     * Names are matched with ==, so only the identical string object selects a field. An unknown
     * name returns null, since there is no superclass to defer to.
     */
    public Object _persistence_get(String attribute) {
        if (attribute == "votingValue") {
            return this.votingValue;
        }
        if (attribute == "votedAt") {
            return this.votedAt;
        }
        if (attribute == "id") {
            return this.id;
        }
        if (attribute == "collaborationUser") {
            return this.collaborationUser;
        }
        if (attribute == "votingRequest") {
            return this.votingRequest;
        }
        return null;
    }

    /**
     * An unknown name is ignored without error, and a value of the wrong type fails its cast with
     * ClassCastException.
     */
    public void _persistence_set(String attribute, Object value) {
        if (attribute == "votingValue") {
        	this.votingValue = (VotingValueObject)value;
            return;
        }
        if (attribute == "votedAt") {
        	this.votedAt = (Date)value;
            return;
        }
        if (attribute == "id") {
        	this.id = (Long)value;
            return;
        }
        if (attribute == "collaborationUser") {
        	this.collaborationUser = (CollaborationUser)value;
            return;
        }
        if (attribute == "votingRequest") {
        	this.votingRequest = (VotingRequest)value;
            return;
        }

    }

    public VotingValueObject _persistence_get_votingValue() {
        // Every getter runs the fetch check before the read, so a field outside a partial fetch
        // group is handled before its value is returned.
        this._persistence_checkFetched("votingValue");
        return votingValue;
    }

    public void _persistence_set_votingValue(VotingValueObject value) {
        this._persistence_checkFetchedForSet("votingValue");
        // The old value is taken before the assignment; if these two lines were swapped, the new
        // value would be reported as both old and new.
        this._persistence_propertyChange("votingValue", this.votingValue, value);
        this.votingValue = value;
    }

    public Date _persistence_get_votedAt() {
        this._persistence_checkFetched("votedAt");
        return votedAt;
    }

    public void _persistence_set_votedAt(Date value) {
        this._persistence_checkFetchedForSet("votedAt");
        this._persistence_propertyChange("votedAt", this.votedAt, value);
        this.votedAt = value;
    }

    public Long _persistence_get_id() {
        this._persistence_checkFetched("id");
        return id;
    }

    public void _persistence_set_id(Long value) {
        this._persistence_checkFetchedForSet("id");
        this._persistence_propertyChange("id", this.id, value);
        this.id = value;
    }

    public CollaborationUser _persistence_get_collaborationUser() {
        this._persistence_checkFetched("collaborationUser");
        return collaborationUser;
    }

    public void _persistence_set_collaborationUser(CollaborationUser value) {
        this._persistence_checkFetchedForSet("collaborationUser");
        this._persistence_propertyChange("collaborationUser", this.collaborationUser, value);
        this.collaborationUser = value;
    }

    public VotingRequest _persistence_get_votingRequest() {
        this._persistence_checkFetched("votingRequest");
        return votingRequest;
    }

    public void _persistence_set_votingRequest(VotingRequest value) {
        this._persistence_checkFetchedForSet("votingRequest");
        this._persistence_propertyChange("votingRequest", this.votingRequest, value);
        this.votingRequest = value;
    }

    /**
     * Return the property change listener.
     */
    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    /**
     * Set the property change listener.
     */
    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        _persistence_listener = listener;
    }

    /**
     * Notifies the property change listener, if any, of a changed attribute.
     */
    public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
        // Old and new are compared by reference, so passing the same object skips the event. Two
        // equal but distinct objects, such as two Date instances for the same moment, still fire
        // one. With no listener, nothing happens.
        if (this._persistence_listener != null && (oldValue != newValue)){
            this._persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
        }
    }

    protected transient Session _persistence_session;

    public Session _persistence_getSession() {
        return _persistence_session;
    }

    /**
     * Set the session.
     */
    public void _persistence_setSession(Session session) {
        _persistence_session = session;
    }

    /**
     * The attributes fetched from the database; when null, all attributes are fetched.
     */
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;

    public FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
    }

    /**
     * Set the fetch group.
     */
    public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
        _persistence_fetchGroup = fetchGroup;
    }

    protected transient boolean _persistence_shouldRefreshFetchGroup;

    public boolean _persistence_shouldRefreshFetchGroup() {
        return _persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
        _persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    }

    /**
     * Lets an attribute that is not in the fetch group be fetched before it is read.
     */
    public void _persistence_checkFetched(String attributeName) {
        // Only attributes outside a non-null fetch group are handed to EntityManagerImpl. With no
        // fetch group every attribute counts as fetched, and this call does nothing.
        if (!(this._persistence_isAttributeFetched(attributeName))) {
            EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker)this, attributeName);
        }
    }

    /**
     * Lets an attribute that is not in the fetch group be fetched before it is set.
     */
    public void _persistence_checkFetchedForSet(String attributeName) {
        if (!(this._persistence_isAttributeFetched(attributeName))) {
            EntityManagerImpl.processUnfetchedAttributeForSet((FetchGroupTracker)this, attributeName);
        }
    }

    public boolean _persistence_isAttributeFetched(String attributeName) {
        // Example: with a fetch group holding only id and votedAt, votingValue reports as
        // unfetched, so its getter and setter route through EntityManagerImpl first.
        return (_persistence_fetchGroup == null) || (_persistence_fetchGroup.containsAttributeInternal(attributeName));
    }

    public void _persistence_resetFetchGroup() {
    }

    /**
     * Relationship maintenance for REST.
     */

    protected transient List _persistence_relationshipInfo;
    public List _persistence_getRelationships() {
        return _persistence_relationshipInfo;
    }
    public void _persistence_setRelationships(List info) {
        _persistence_relationshipInfo = info;
    }

    /**
     * Entity link for REST.
     */
    protected transient Link _persistence_href;
    public Link _persistence_getHref() {
        return _persistence_href;
    }
    public void _persistence_setHref(Link info) {
        _persistence_href = info;
    }

    /**
     * Nested link information for REST.
     */
    protected transient ItemLinks _persistence_links;
    public ItemLinks _persistence_getLinks() {
        return _persistence_links;
    }
    public void _persistence_setLinks(ItemLinks info) {
        _persistence_links = info;
    }

    /**
     * Rethrows a checked throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable, checked or not, is
        // thrown unchanged. The RuntimeException return type only lets callers write throw
        // rethrowUnchecked(...), so their catch block ends in a throw.
        throw (T) thrown;
    }

}
