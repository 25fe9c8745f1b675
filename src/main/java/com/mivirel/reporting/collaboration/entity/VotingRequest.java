/*
 * Persists a voting request in orb_collab_voting_request, joined to the MetaObject table and
 * identified by discriminator 28. It links the requesting CollaborationUser and
 * CollaborationThread, a required VotingConfig, a status flag and the set of VotingRequestStats
 * rows that point back to it. Public getters and setters delegate to _persistence_ accessors that
 * run the fetch-group check and call _persistence_propertyChange before touching the field. The
 * lazily loaded user is the exception: its value lives in a ValueHolder created on first use. The
 * collaborationUser field is refreshed from that holder on every read and written into it on every
 * set.
 */
package com.mivirel.reporting.collaboration.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;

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
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

/**
 * A voting request raised by a collaboration user from a collaboration thread, using a voting config.
 * The votes cast for the request are kept in VotingRequestStats.
 */
@Entity
@Table(name = "orb_collab_voting_request")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue("28")
public class VotingRequest extends MetaObject implements PersistenceWeaved, PersistenceObject,
		PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {
	private static final long	serialVersionUID	= 1L;
	/**
	 * Loaded lazily through _persistence_collaborationUser_vh. Read it only through
	 * _persistence_get_collaborationUser, which first copies the holder's value into this field.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "coll_user_id", nullable = false)
	private CollaborationUser	collaborationUser;
	/**
	 * No fetch type is given, so the JPA default for a many-to-one, eager, applies, and the join
	 * column must be non-null.
	 */
	@ManyToOne
	@JoinColumn(name = "coll_thread_id", nullable = false)
	private CollaborationThread	collaborationThread;				// the thread that requested this voting process
	@ManyToOne(fetch = FetchType.EAGER, optional = false)			// not null, eagerly fetched
	@JoinColumn(name = "voting_config_id", nullable = false)
	private VotingConfig		votingConfig;
	/**
	 * Owned by VotingRequestStats.votingRequest. CascadeType.ALL carries persist, merge, remove
	 * and refresh of this request on to its stats, and JsonIgnore leaves the set out of Jackson
	 * output.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "votingRequest", cascade = CascadeType.ALL)
	@JsonIgnore
	private Set<VotingRequestStats> votingRequestStats;

	/**
	 * Required column held as a primitive, so a new request starts with false.
	 */
	@Column(name = "status", nullable = false)
	private boolean				status;

	/**
	 * Gives every new request its own LocalizedString for name and description, so neither starts
	 * as null; _persistence_new also goes through this constructor.
	 */
	public VotingRequest() {
		this.setName(new LocalizedString());
		this.setDescription(new LocalizedString());
	}

	public CollaborationThread getCollaborationThread() {
		return this._persistence_get_collaborationThread();
	}

	public VotingConfig getVotingConfig() {
		return _persistence_get_votingConfig();
	}

	public void setCollaborationThread(CollaborationThread cThread) {
		this._persistence_set_collaborationThread(cThread);
	}

	public void setVotingConfig(VotingConfig votingConfig) {
		this._persistence_set_votingConfig(votingConfig);
	}

	/**
	 * @return the votingRequestStats
	 */
	public Set<VotingRequestStats> getVotingRequestStats() {
		return _persistence_get_votingRequestStats();
	}

	/**
	 * @param votingRequestStats
	 *            the votingRequestStats to set
	 */
	public void setVotingRequestStats(Set<VotingRequestStats> votingRequestStats) {
		this._persistence_set_votingRequestStats(votingRequestStats);
	}

	public CollaborationUser getCollaborationUser() {
		return _persistence_get_collaborationUser();
	}

	public void setCollaborationUser(CollaborationUser cUser) {
		this._persistence_set_collaborationUser(cUser);
	}

	public boolean isStatus() {
		return _persistence_get_status();
	}

	public void setStatus(boolean status) {
		this._persistence_set_status(status);
	}

	// 		GENERATED WEAVED METHODS
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_collaborationUser_vh;
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        // The holder is cloned so the copy gets its own. If it were shared,
        // _persistence_set_collaborationUser on the clone, which writes into the holder, would
        // change the user the original sees.
        if (this._persistence_collaborationUser_vh != null) {
            this._persistence_collaborationUser_vh = (WeavedAttributeValueHolderInterface) this._persistence_collaborationUser_vh.clone();
        }
        // Null the listener, fetch group, session and primary key.
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    /*
     * new instance creation method
     */
    public Object _persistence_new(PersistenceObject original) {
        return new VotingRequest();
    }

    /**
     * For collaborationUser this returns the raw field without consulting the value holder. That
     * field is null after _persistence_set_collaborationUser_vh installs an uninstantiated holder.
     */
    public Object _persistence_get(String attribute) {
        if (attribute == "votingConfig") {
            return this.votingConfig;
        }
        if (attribute == "votingRequestStats") {
            return this.votingRequestStats;
        }
        if (attribute == "collaborationUser") {
            return this.collaborationUser;
        }
        if (attribute == "collaborationThread") {
            return this.collaborationThread;
        }
        if (attribute == "status") {
            return this.status;
        }
        return super._persistence_get(attribute);
    }

    public void _persistence_set(String attribute, Object value) {
        if (attribute == "votingConfig") {
        	this.votingConfig = (VotingConfig)value;
            return;
        }
        if (attribute == "votingRequestStats") {
        	this.votingRequestStats = (Set)value;
            return;
        }
        if (attribute == "collaborationUser") {
        	// Sets only the field and leaves the value holder as it was. If a holder exists, the
        	// next _persistence_get_collaborationUser overwrites the field from it.
        	this.collaborationUser = (CollaborationUser)value;
            return;
        }
        if (attribute == "collaborationThread") {
        	this.collaborationThread = (CollaborationThread)value;
            return;
        }
        if (attribute == "status") {
        	// Unboxing a null value here throws NullPointerException.
        	this.status = (Boolean)value;
            return;
        }
        super._persistence_set(attribute, value);
    }

    public VotingConfig _persistence_get_votingConfig() {
        this._persistence_checkFetched("votingConfig");
        return votingConfig;
    }

    public void _persistence_set_votingConfig(VotingConfig value) {
        this._persistence_checkFetchedForSet("votingConfig");
        this._persistence_propertyChange("votingConfig", this.votingConfig, value);
        this.votingConfig = value;
    }

    public Set _persistence_get_votingRequestStats() {
        this._persistence_checkFetched("votingRequestStats");
        return votingRequestStats;
    }

    public void _persistence_set_votingRequestStats(Set value) {
        this._persistence_checkFetchedForSet("votingRequestStats");
        this._persistence_propertyChange("votingRequestStats", this.votingRequestStats, value);
        this.votingRequestStats = value;
    }

    /**
     * Creates the holder on first access and seeds it with the current field, so a user set before
     * any holder existed is kept. The newly-created mark makes
     * _persistence_get_collaborationUser_vh resynchronise it on its first call.
     */
    protected void _persistence_initialize_collaborationUser_vh() {
        if (_persistence_collaborationUser_vh == null) {
            _persistence_collaborationUser_vh = new ValueHolder(collaborationUser);
            _persistence_collaborationUser_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    public WeavedAttributeValueHolderInterface _persistence_get_collaborationUser_vh() {
        _persistence_initialize_collaborationUser_vh();

        // Resynchronises only when the holder is coordinated with the property or was just
        // created; otherwise the holder is returned as it is.
        if(_persistence_collaborationUser_vh.isCoordinatedWithProperty() || _persistence_collaborationUser_vh.isNewlyWeavedValueHolder()) {
            Object collaborationUser = this._persistence_get_collaborationUser();
            if (collaborationUser != _persistence_collaborationUser_vh.getValue()) {
                this._persistence_set_collaborationUser((CollaborationUser) collaborationUser);
            }
        }
        return _persistence_collaborationUser_vh;
    }

    public void _persistence_set_collaborationUser_vh(WeavedAttributeValueHolderInterface value) {
        _persistence_collaborationUser_vh = value;
        // For an instantiated holder, its value is compared with what
        // _persistence_get_collaborationUser returns, and the setter is called when they differ.
        // An uninstantiated holder leaves the field null until a later read pulls the value from
        // it.
        if (_persistence_collaborationUser_vh.isInstantiated()) {
            Object collaborationUser = this._persistence_get_collaborationUser();
            Object valueHolder = _persistence_collaborationUser_vh.getValue();
            if (collaborationUser != valueHolder) {
                this._persistence_set_collaborationUser((CollaborationUser) valueHolder);
            }
        } else {
            this.collaborationUser = null;
        }
    }

    public CollaborationUser _persistence_get_collaborationUser() {
        _persistence_checkFetched("collaborationUser");
        _persistence_initialize_collaborationUser_vh();
        // The holder is the source of truth: each read overwrites the field with the holder's
        // current value before returning it.
        collaborationUser = (CollaborationUser) _persistence_collaborationUser_vh.getValue();
        return collaborationUser;
    }

    public void _persistence_set_collaborationUser(CollaborationUser value) {
        _persistence_checkFetchedForSet("collaborationUser");
        _persistence_initialize_collaborationUser_vh();
        // The field is refreshed from the holder first, so the old value in the change report is
        // the holder's current user and not a stale field. The new value is then written to both
        // field and holder so they stay equal.
        collaborationUser = (CollaborationUser) _persistence_collaborationUser_vh.getValue();
        _persistence_propertyChange("collaborationUser", this.collaborationUser, value);
        collaborationUser = value;
        _persistence_collaborationUser_vh.setValue(value);
    }

    public CollaborationThread _persistence_get_collaborationThread() {
        _persistence_checkFetched("collaborationThread");
        return collaborationThread;
    }

    public void _persistence_set_collaborationThread(CollaborationThread value) {
        _persistence_checkFetchedForSet("collaborationThread");
        _persistence_propertyChange("collaborationThread", this.collaborationThread, value);
        this.collaborationThread = value;
    }

    public boolean _persistence_get_status() {
        this._persistence_checkFetched("status");
        return status;
    }

    public void _persistence_set_status(boolean value) {
        this._persistence_checkFetchedForSet("status");
        this._persistence_propertyChange("status", new Boolean(this.status), new Boolean(value));
        this.status = value;
    }

}
