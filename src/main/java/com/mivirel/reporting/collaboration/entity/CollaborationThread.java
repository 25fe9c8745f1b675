/*
 * Maps a collaboration thread as a JPA entity whose row joins the MetaObject table by primary key,
 * with the subtype marked by discriminator 22. The thread owns its snapshots, posts and user
 * entries: each child row holds the foreign key, because the sets are mappedBy
 * "collaborationThread", and all persistence operations cascade to the children. The add methods
 * link both sides of a relationship so the in-memory graph matches what gets stored. Equality and
 * hashing rest on the same four fields.
 */
package com.mivirel.reporting.collaboration.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.security.User;

import java.util.HashSet;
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
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "orb_collab_thread")
@JsonIgnoreProperties(ignoreUnknown = true)
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue(value = "22")
public class CollaborationThread extends MetaObject {
    private static final long serialVersionUID = 1L;

    @NotNull
    @Column(name = "active", nullable = false)
    private boolean active;
    @NotNull
    @Column(name = "archive", nullable = false)
    private boolean archive;

    /**
     * JsonIgnore keeps these lazy collections out of JSON output. This set starts null, so
     * addCollabShot only works after JPA loads it or setCollaborationSnapshots supplies one.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "collaborationThread", targetEntity = CollaborationSnapshot.class)
    @JsonIgnore
    private Set<CollaborationSnapshot> collaborationSnapshots;
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "collaborationThread", targetEntity = CollaborationThreadPost.class)
    @JsonIgnore
    private Set<CollaborationThreadPost> collaborationThreadPosts;
    /**
     * This set starts empty, so addCollabUser works on a new thread unless the setter replaces it
     * with null.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "collaborationThread", targetEntity = CollaborationUser.class)
    @JsonIgnore
    private Set<CollaborationUser> collaborationUsers = new HashSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id", nullable = false)
    private User owner;

    @NotNull
    @Column(name = "status", nullable = false)
    private boolean status;

    /**
     * Gives a new thread empty LocalizedString values, so name and description are not null before
     * anything sets them.
     */
    public CollaborationThread() {
        this.setName(new LocalizedString());
        this.setDescription(new LocalizedString());
    }

    /**
     * Sets the owning side first, because JPA stores the foreign key from the snapshot's own
     * reference and not from this set.
     */
    public void addCollabShot(CollaborationSnapshot collaborationSnapshot) {
        collaborationSnapshot.setCollaborationThread(this);
        this.collaborationSnapshots.add(collaborationSnapshot);
    }

    public void addCollabUser(CollaborationUser collabUser) {
        collabUser.setCollaborationThread(this);
        this.collaborationUsers.add(collabUser);
    }

    /**
     * Compares active, owner, status and id, and ignores archive and the collections. Two unsaved
     * threads with null ids, the same owner and matching flags are therefore equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        CollaborationThread other = (CollaborationThread) obj;
        if (other != null && active != other.active)
            return false;
        if (owner == null) {
            if (other != null && other.owner != null)
                return false;
        } else if (other != null && !owner.equals(other.owner))
            return false;
        if (other != null && status != other.status)
            return false;
        if (getId() == null) {
            if (other != null && other.getId() != null)
                return false;
        } else if (other != null && !getId().equals(other.getId()))
            return false;
        return true;
    }

    public Set<CollaborationSnapshot> getCollaborationSnapshots() {
        return collaborationSnapshots;
    }

    public Set<CollaborationUser> getCollaborationUsers() {
        return collaborationUsers;
    }

    public User getOwner() {
        return owner;
    }

    /**
     * Mixes the same fields as equals, using 1231 and 1237 for true and false, as Boolean.hashCode
     * does. With active and status both true and a null owner and id, it goes 31, then 2192,
     * 67952, 2106512 and finally 65303103. If these fields change while the thread sits in a
     * hash-based set, its hash changes too.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 31;
        result = prime * result + (active ? 1231 : 1237);
        result = prime * result + ((owner == null) ? 0 : owner.hashCode());
        result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
        result = prime * result + (status ? 1231 : 1237);
        return result;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isArchive() {
        return archive;
    }

    public boolean isStatus() {
        return status;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public void setCollaborationSnapshots(Set<CollaborationSnapshot> collaborationSnapshots) {
        this.collaborationSnapshots = collaborationSnapshots;
    }

    public void setCollaborationUsers(Set<CollaborationUser> collaborationUser) {
        this.collaborationUsers = collaborationUser;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
