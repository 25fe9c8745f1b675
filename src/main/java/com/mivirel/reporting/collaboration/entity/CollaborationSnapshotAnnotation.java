package com.mivirel.reporting.collaboration.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.collaboration.annotation.Annotation;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

/**
 * The type Collaboration snapshot annotation.
 */
@Entity
@Table(name = "orb_collab_collabshot_anno")
@JsonIgnoreProperties(ignoreUnknown = true)
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue("25")
public class CollaborationSnapshotAnnotation extends MetaObject {
    /**
     * Rows of this type share their primary key with the MetaObject row they extend. Discriminator
     * value 25 marks them among the other MetaObject subtypes.
     */
    private static final long serialVersionUID = 1L;

    @Column(name = "annotation", nullable = false)
    private Annotation annotation;
    /**
     * Stored as a full timestamp, so the time of day is kept as well as the date.
     */
    @Column(name = "annotation_at", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date annotationAt;
    /**
     * Loaded lazily, so reading it needs an open persistence context. Both the snapshot and the
     * user must be set before persisting, because their join columns are not nullable.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "coll_snapshot_id", nullable = false)
    private CollaborationSnapshot collaborationSnapshot;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "coll_user_id", nullable = false)
    private CollaborationUser collaborationUser;
    /**
     * A primitive, so a new instance starts false and the column never receives null.
     */
    @NotNull
    @Column(name = "status", nullable = false)
    private boolean status;

    /**
     * Gets annotation.
     *
     * @return the annotation
     */
    public Annotation getAnnotation() {
        return annotation;
    }

    /**
     * Gets annotation at.
     *
     * @return the annotation at
     */
    public Date getAnnotationAt() {
        return annotationAt;
    }

    /**
     * Gets collaboration snapshot.
     *
     * @return the collaboration snapshot
     */
    public CollaborationSnapshot getCollaborationSnapshot() {
        return collaborationSnapshot;
    }

    /**
     * Gets collaboration user.
     *
     * @return the collaboration user
     */
    public CollaborationUser getCollaborationUser() {
        return collaborationUser;
    }

    /**
     * Is status.
     *
     * @return the boolean
     */
    public boolean isStatus() {
        return status;
    }

    /**
     * Sets annotation.
     *
     * @param annotation the annotation
     */
    public void setAnnotation(Annotation annotation) {
        this.annotation = annotation;
    }

    /**
     * Sets annotation at.
     *
     * @param annotationAt the annotation at
     */
    public void setAnnotationAt(Date annotationAt) {
        this.annotationAt = annotationAt;
    }

    /**
     * Sets collaboration snapshot.
     *
     * @param collaborationSnapshot the collaboration snapshot
     */
    public void setCollaborationSnapshot(CollaborationSnapshot collaborationSnapshot) {
        this.collaborationSnapshot = collaborationSnapshot;
    }

    /**
     * Sets collaboration user.
     *
     * @param collaborationUser the collaboration user
     */
    public void setCollaborationUser(CollaborationUser collaborationUser) {
        this.collaborationUser = collaborationUser;
    }

    /**
     * Sets status.
     *
     * @param status the status
     */
    public void setStatus(boolean status) {
        this.status = status;
    }
}
