/*
 * Maps one post in a collaboration thread to the orb_collab_thread_post table, joined by id to the
 * MetaObject row it extends. Each post holds a post kind and an author kind, optional lazily
 * loaded attachment bytes and comment text, and a map of enum keys to Long values kept in a side
 * table. It also links to its owning thread and user, to an optional parent post, and to the
 * replies that point back at it. Public getters and setters delegate to
 * _persistence_get_/_persistence_set_ accessors, which check the attribute against the loaded
 * fetch group and, on set, report the old and new values before storing. The parent post is read
 * through a value holder created on first use and kept in step with the plain field, and
 * _persistence_get/_persistence_set give name-based field access that falls back to MetaObject.
 */
package com.mivirel.reporting.collaboration.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;
import com.mivirel.reporting.collaboration.entity.converter.LocalDateTimeConverter;
import com.mivirel.reporting.collaboration.enums.CollaborationThreadPostAuthorTypes;
import com.mivirel.reporting.collaboration.enums.CollaborationThreadPostTypes;
import com.mivirel.reporting.config.View;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.DiscriminatorValue;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.MapKeyEnumerated;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

/**
 * Joined-inheritance entity: its primary key joins MetaObject's id, and its rows carry
 * discriminator value 26 in the hierarchy. Unknown JSON properties are ignored when reading.
 */
@Entity
@PrimaryKeyJoinColumn(referencedColumnName="id")
@DiscriminatorValue(value="26")
@JsonIgnoreProperties(ignoreUnknown=true)
@Table(name="orb_collab_thread_post")
    public class CollaborationThreadPost extends MetaObject implements PersistenceWeaved, PersistenceObject,
                PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking
    {
        private static final long serialVersionUID = 1l;

        /**
         * Stored as the enum constant's name, so renaming a constant leaves existing rows
         * unreadable; the column is declared non-null.
         */
        @Column(name="post_type", nullable = false)
        @Enumerated(EnumType.STRING)
        private CollaborationThreadPostTypes threadPostTypes;

        /**
         * Also stored by constant name in a non-null column, so the same renaming rule applies
         * here.
         */
        @Column(name="post_author_type", nullable = false)
        @Enumerated(EnumType.STRING)
        private CollaborationThreadPostAuthorTypes threadPostAuthorTypes;

        /**
         * Large object loaded lazily. equals and hashCode compare it by content through Arrays,
         * not by array identity.
         */
        @Basic(fetch=FetchType.LAZY)
        @Lob
        @Column(name = "attachment")
        private byte[] attachment;

        /**
         * Bean validation limits the name to 100 characters.
         */
        @Column(name="attachment_name")
        @Size(max = 100)
        private String attachmentName;

        /**
         * Bean validation limits the type to 50 characters.
         */
        @Column(name="attachment_type")
        @Size(max = 50)
        private String attachmentType;

        /**
         * One row in orb_collab_msg_attrs per entry, linked by collabthread_post_id, with the key
         * stored as its enum name in the non-null type column. Being a map, each key appears at
         * most once per post. It is serialized to JSON only under the SummaryWithDetails view. The
         * LinkedHashMap keeps insertion order only until setAttributes or _persistence_set
         * replaces the instance.
         */
        @JsonView(View.SummaryWithDetails.class)
        @ElementCollection
        @CollectionTable(name="orb_collab_msg_attrs", joinColumns=@JoinColumn(name = "collabthread_post_id"))
        @MapKeyColumn(name="type", length=50, nullable = false)
        @MapKeyEnumerated(EnumType.STRING)
        @Column(name="value")
        private Map<CollaborationThreadPostTypes, Long> attributes = new LinkedHashMap<>();

        /**
         * Owning thread; the join column is declared non-null, so a post is expected to belong to
         * exactly one thread.
         */
        @ManyToOne
        @JoinColumn(name="coll_thread_id", nullable=false)
        private CollaborationThread collaborationThread;

        /**
         * Posting user; the join column is also non-null.
         */
        @ManyToOne
        @JoinColumn(name="coll_user_id", nullable=false)
        private CollaborationUser collaborationUser;

        /**
         * Comment text as a lazily fetched large object, so it is loaded only when first read
         * through the accessor.
         */
        @Basic(fetch=FetchType.LAZY)
        @Lob
        @Column(name = "comments")
        private String comments;

        /**
         * Self-reference that is null for a top-level post. It is read through
         * _persistence_parentPost_vh, so the plain field can lag behind the holder until
         * _persistence_get_parentPost refreshes it.
         */
        @ManyToOne(targetEntity = CollaborationThreadPost.class, fetch = FetchType.LAZY)
        @JoinColumn(name="parent_post_id")
        private CollaborationThreadPost parentPost;

        /**
         * updatable=false means the value is written on insert only; later setPostedAt calls still
         * change the object but are not written in updates. Converted through
         * LocalDateTimeConverter.
         */
        @Column(name="posted_at", nullable = false, updatable = false)
        @Convert(converter = LocalDateTimeConverter.class)
        private LocalDateTime postedAt;

        /**
         * Inverse side owned by each reply's parentPost. Adding a post to this set alone does not
         * change its parent_post_id; the reply's parentPost must be set.
         */
        @OneToMany(mappedBy = "parentPost")
        private Set<CollaborationThreadPost> replies = new HashSet<>();


        /**
         * MetaObject.equals must hold first, then the runtime classes must match exactly, then the
         * attachment, its name and type, the thread, the user, the comments and postedAt are
         * compared. Post kind, author kind, attributes, parentPost and replies are not compared,
         * so posts differing only in those are equal. Values are read through the fetch-checking
         * accessors, so lazy attachment and comments are checked before use.
         */
        @Override
        public boolean equals(Object obj)
        {
                if (this == obj)
                        return true;
                if (!super.equals(obj))
                        return false;
                // Exact class match, so an instance of any subclass never equals a plain
                // CollaborationThreadPost.
                if (getClass() != obj.getClass())
                        return false;
                CollaborationThreadPost other = (CollaborationThreadPost) obj;
                // Content comparison: two null attachments are equal, and a null one never equals
                // a non-null one, even an empty one.
                if (!Arrays.equals(_persistence_get_attachment(), other._persistence_get_attachment()))
                        return false;
                // Null-safe pattern repeated for each object field: both null counts as equal, one
                // null as unequal, otherwise the field's own equals decides.
                if (_persistence_get_attachmentName() == null) {
                        if (other._persistence_get_attachmentName() != null)
                                return false;
                }
                else
                if (!_persistence_get_attachmentName().equals(other._persistence_get_attachmentName()))
                        return false;
                if (_persistence_get_attachmentType() == null) {
                        if (other._persistence_get_attachmentType() != null)
                                return false;
                }
                else
                if (!_persistence_get_attachmentType().equals(other._persistence_get_attachmentType()))
                        return false;
                // Delegates to CollaborationThread.equals, so whatever that compares becomes part
                // of post equality too.
                if (_persistence_get_collaborationThread() == null) {
                        if (other._persistence_get_collaborationThread() != null)
                                return false;
                }
                else
                if (!_persistence_get_collaborationThread().equals(other._persistence_get_collaborationThread()))
                        return false;
                if (_persistence_get_collaborationUser() == null) {
                        if (other._persistence_get_collaborationUser() != null)
                                return false;
                }
                else
                if (!_persistence_get_collaborationUser().equals(other._persistence_get_collaborationUser()))
                        return false;
                if (_persistence_get_comments() == null) {
                        if (other._persistence_get_comments() != null)
                                return false;
                }
                else
                if (!_persistence_get_comments().equals(other._persistence_get_comments()))
                        return false;
                if (_persistence_get_postedAt() == null) {
                        if (other._persistence_get_postedAt() != null)
                                return false;
                }
                else
                if (!_persistence_get_postedAt().equals(other._persistence_get_postedAt()))
                        return false;
                return true;
        }

        /**
         * Returns the stored array itself, so changing its bytes in place bypasses
         * _persistence_propertyChange and is not reported as a change.
         */
        public byte[] getAttachment()
        {
                return _persistence_get_attachment();
        }

        public String getAttachmentName()
        {
                return _persistence_get_attachmentName();
        }

        public String getAttachmentType()
        {
                return _persistence_get_attachmentType();
        }

        /**
         * Returns the live map; put and remove on it do not go through
         * _persistence_propertyChange, unlike setAttributes.
         */
        public Map<CollaborationThreadPostTypes, Long> getAttributes()
        {
                return _persistence_get_attributes();
        }

        public CollaborationThread getCollaborationThread()
        {
                return _persistence_get_collaborationThread();
        }

        public CollaborationUser getCollaborationUser()
        {
                return _persistence_get_collaborationUser();
        }

        public String getComments()
        {
                return _persistence_get_comments();
        }

        /**
         * Goes through the parent value holder, which may instantiate the lazily loaded parent on
         * first call.
         */
        public CollaborationThreadPost getParentPost()
        {
                return _persistence_get_parentPost();
        }

        public LocalDateTime getPostedAt()
        {
                return _persistence_get_postedAt();
        }

        /**
         * Returns the live set; it is the inverse side, so editing it does not move replies
         * between parents.
         */
        public Set<CollaborationThreadPost> getReplies()
        {
                return _persistence_get_replies();
        }

        /**
         * Same fields as equals, starting from super.hashCode() and folded with multiplier 31,
         * with null contributing 0. Example: with base hash h and all seven values null, each step
         * multiplies by 31 and adds 0, giving h·31⁷ with int overflow wrapping. Since the hash
         * depends on mutable fields, changing one while the post sits in a HashSet such as replies
         * leaves it under its old bucket.
         */
        @Override
        public int hashCode()
        {
                final int prime = 31;
                int result = super.hashCode();
                result = prime * result + Arrays.hashCode(_persistence_get_attachment());
                result = prime * result + (_persistence_get_attachmentName() == null ? 0 : _persistence_get_attachmentName().hashCode());
                result = prime * result + (_persistence_get_attachmentType() == null ? 0 : _persistence_get_attachmentType().hashCode());
                result = prime * result + (_persistence_get_collaborationThread() == null ? 0 : _persistence_get_collaborationThread().hashCode());
                result = prime * result + (_persistence_get_collaborationUser() == null ? 0 : _persistence_get_collaborationUser().hashCode());
                result = prime * result + (_persistence_get_comments() == null ? 0 : _persistence_get_comments().hashCode());
                result = prime * result + (_persistence_get_postedAt() == null ? 0 : _persistence_get_postedAt().hashCode());
                return result;
        }

        /**
         * Stores the caller's array reference, so later edits to that array also change this
         * post's attachment without a change event.
         */
        public void setAttachment(byte[] attachment)
        {
                _persistence_set_attachment(attachment);
        }

        public void setAttachmentName(String attachmentName)
        {
                _persistence_set_attachmentName(attachmentName);
        }

        public void setAttachmentType(String attachmentType)
        {
                _persistence_set_attachmentType(attachmentType);
        }

        /**
         * Replaces the whole map and reports it as a single change of attributes.
         */
        public void setAttributes(Map<CollaborationThreadPostTypes, Long> attributes)
        {
                _persistence_set_attributes(attributes);
        }

        public void setCollaborationThread(CollaborationThread collaborationThread)
        {
                _persistence_set_collaborationThread(collaborationThread);
        }

        public void setCollaborationUser(CollaborationUser collaborationUser)
        {
                _persistence_set_collaborationUser(collaborationUser);
        }

        public void setComments(String comments)
        {
                _persistence_set_comments(comments);
        }

        /**
         * Updates only this side of the link; the old and new parents' replies sets are not
         * touched here.
         */
        public void setParentPost(CollaborationThreadPost parentPost)
        {
                _persistence_set_parentPost(parentPost);
        }

        public void setPostedAt(LocalDateTime postedAt)
        {
                _persistence_set_postedAt(postedAt);
        }

        /**
         * Replaces the inverse collection only; parent_post_id on the replies is driven by each
         * reply's parentPost.
         */
        public void setReplies(Set<CollaborationThreadPost> replies)
        {
                _persistence_set_replies(replies);
        }

        public CollaborationThreadPostTypes getThreadPostTypes()
        {
                return _persistence_get_threadPostTypes();
        }

        public void setThreadPostTypes(CollaborationThreadPostTypes threadPostTypes)
        {
                _persistence_set_threadPostTypes(threadPostTypes);
        }

        public CollaborationThreadPostAuthorTypes getThreadPostAuthorTypes()
        {
                return _persistence_get_threadPostAuthorTypes();
        }

        public void setThreadPostAuthorTypes(CollaborationThreadPostAuthorTypes threadPostAuthorTypes)
        {
                _persistence_set_threadPostAuthorTypes(threadPostAuthorTypes);
        }

        /** Value holder backing the lazily loaded parent post. */
        @Transient
        @XmlTransient
        protected WeavedAttributeValueHolderInterface _persistence_parentPost_vh;

        /**
         * After the superclass copy, the clone gets its own copy of the parent value holder so the
         * two objects do not share lazy-loading state. It then clears the listener, fetch group,
         * session and primary key so the clone starts unattached to change tracking, and returns
         * itself.
         */
        @Override
        public Object _persistence_post_clone()
        {
                super._persistence_post_clone();
                if (_persistence_parentPost_vh != null)
                        _persistence_parentPost_vh = (WeavedAttributeValueHolderInterface) _persistence_parentPost_vh.clone();
                _persistence_listener = null;
                _persistence_fetchGroup = null;
                _persistence_session = null;
                _persistence_primaryKey = null;
                return this;
        }

        /**
         * Ignores the argument and returns a new empty post from the no-argument constructor.
         */
        @Override
        public Object _persistence_new(PersistenceObject object)
        {
                return new CollaborationThreadPost();
        }

        // Attribute names are interned by the weaver, so identity comparison is used.
        @Override
        public Object _persistence_get(String s)
        {
                // Returns raw field values with no fetch check and no value-holder refresh, so
                // parentPost here can be older than the holder's value. Names declared elsewhere
                // fall through to MetaObject.
                if (s == "parentPost")
                        return parentPost;
                if (s == "comments")
                        return comments;
                if (s == "attachment")
                        return attachment;
                if (s == "postedAt")
                        return postedAt;
                if (s == "replies")
                        return replies;
                if (s == "attachmentType")
                        return attachmentType;
                if (s == "threadPostTypes")
                        return threadPostTypes;
                if (s == "threadPostAuthorTypes")
                        return threadPostAuthorTypes;
                if (s == "attachmentName")
                        return attachmentName;
                if (s == "attributes")
                        return attributes;
                if (s == "collaborationThread")
                        return collaborationThread;
                if (s == "collaborationUser")
                        return collaborationUser;
                return super._persistence_get(s);
        }

        @Override
        public void _persistence_set(String s, Object o)
        {
                // Writes fields directly, with no fetch check, no change event and no value-holder
                // update. An argument of the wrong type fails with ClassCastException.
                if (s == "parentPost") {
                        parentPost = (CollaborationThreadPost) o;
                        return;
                }
                if (s == "comments") {
                        comments = (String) o;
                        return;
                }
                if (s == "attachment") {
                        attachment = (byte[]) o;
                        return;
                }
                if (s == "postedAt") {
                        postedAt = (LocalDateTime) o;
                        return;
                }
                if (s == "replies") {
                        // Unchecked cast: element types are not verified, only that the object is
                        // a Set.
                        replies = (Set) o;
                        return;
                }
                if (s == "attachmentType") {
                        attachmentType = (String) o;
                        return;
                }
                if (s == "threadPostTypes") {
                        threadPostTypes = (CollaborationThreadPostTypes) o;
                        return;
                }
                if (s == "threadPostAuthorTypes") {
                        threadPostAuthorTypes = (CollaborationThreadPostAuthorTypes) o;
                        return;
                }
                if (s == "attachmentName") {
                        attachmentName = (String) o;
                        return;
                }
                if (s == "attributes") {
                        // Unchecked cast likewise; keys and values are not checked against the
                        // declared enum and Long types.
                        attributes = (Map) o;
                        return;
                }
                if (s == "collaborationThread") {
                        collaborationThread = (CollaborationThread) o;
                        return;
                }
                if (s == "collaborationUser") {
                        collaborationUser = (CollaborationUser) o;
                        return;
                }
                super._persistence_set(s, o);
        }

        /**
         * Creates the holder only once, wrapping the current field value, and flags it as newly
         * created so the next _persistence_get_parentPost_vh reconciles it with the field.
         */
        protected void _persistence_initialize_parentPost_vh()
        {
                if (_persistence_parentPost_vh == null) {
                        _persistence_parentPost_vh = new ValueHolder(parentPost);
                        _persistence_parentPost_vh.setIsNewlyWeavedValueHolder(true);
                }
        }

        /**
         * After ensuring the holder exists, it re-reads the parent when the holder is coordinated
         * with the property or newly created. If the value read is not the same object the holder
         * holds, it goes through the setter so the change is reported and both sides agree.
         */
        public WeavedAttributeValueHolderInterface _persistence_get_parentPost_vh()
        {
                _persistence_initialize_parentPost_vh();
                if (_persistence_parentPost_vh.isCoordinatedWithProperty()
                                || _persistence_parentPost_vh.isNewlyWeavedValueHolder()) {
                        CollaborationThreadPost post = _persistence_get_parentPost();
                        if (post != _persistence_parentPost_vh.getValue())
                                _persistence_set_parentPost(post);
                }
                return _persistence_parentPost_vh;
        }

        /**
         * The argument must not be null, since isInstantiated is called on it. An instantiated
         * holder's value is pushed through the setter, recording a change when it differs by
         * identity. Otherwise the field is cleared so the next read loads through the holder.
         */
        public void _persistence_set_parentPost_vh(WeavedAttributeValueHolderInterface wavhi)
        {
                _persistence_parentPost_vh = wavhi;
                if (wavhi.isInstantiated()) {
                        CollaborationThreadPost post = _persistence_get_parentPost();
                        Object value = wavhi.getValue();
                        if (post != value)
                                _persistence_set_parentPost((CollaborationThreadPost) value);
                }
                else
                        parentPost = null;
        }

        /**
         * The holder is the source of truth: every read overwrites the field from it, so a value
         * placed only in the field by _persistence_set is replaced here.
         */
        public CollaborationThreadPost _persistence_get_parentPost()
        {
                _persistence_checkFetched("parentPost");
                _persistence_initialize_parentPost_vh();
                parentPost = (CollaborationThreadPost) _persistence_parentPost_vh.getValue();
                return parentPost;
        }

        /**
         * Order matters: the field is first refreshed from the holder so the change event carries
         * the holder's current value as the old value. Only then are the field and holder set to
         * the new parent; otherwise a stale field could be reported as the previous value.
         */
        public void _persistence_set_parentPost(CollaborationThreadPost parentPost)
        {
                _persistence_checkFetchedForSet("parentPost");
                _persistence_initialize_parentPost_vh();
                this.parentPost = (CollaborationThreadPost) _persistence_parentPost_vh.getValue();
                _persistence_propertyChange("parentPost", this.parentPost, parentPost);
                this.parentPost = parentPost;
                _persistence_parentPost_vh.setValue(parentPost);
        }

        /**
         * Plain accessor pattern used by the remaining attributes: check the attribute is fetched,
         * then return the field; no value holder is involved.
         */
        public String _persistence_get_comments()
        {
                _persistence_checkFetched("comments");
                return comments;
        }

        /**
         * Setter pattern: check the attribute may be set under the current fetch group, report the
         * old and new values, then assign; the event must precede the assignment so the old value
         * is still available.
         */
        public void _persistence_set_comments(String comments)
        {
                _persistence_checkFetchedForSet("comments");
                _persistence_propertyChange("comments", this.comments, comments);
                this.comments = comments;
        }

        /**
         * Fetch check matters here because the attachment is a lazy large object and may not be
         * loaded with the rest of the row.
         */
        public byte[] _persistence_get_attachment()
        {
                _persistence_checkFetched("attachment");
                return attachment;
        }

        public void _persistence_set_attachment(byte[] attachment)
        {
                _persistence_checkFetchedForSet("attachment");
                _persistence_propertyChange("attachment", this.attachment, attachment);
                this.attachment = attachment;
        }

        public LocalDateTime _persistence_get_postedAt()
        {
                _persistence_checkFetched("postedAt");
                return postedAt;
        }

        /**
         * The change is reported like any other, but postedAt is not updatable, so it affects the
         * stored row only before the first insert.
         */
        public void _persistence_set_postedAt(LocalDateTime postedAt)
        {
                _persistence_checkFetchedForSet("postedAt");
                _persistence_propertyChange("postedAt", this.postedAt, postedAt);
                this.postedAt = postedAt;
        }

        /**
         * Raw Set type; callers of getReplies receive it under the generic type without checking.
         */
        public Set _persistence_get_replies()
        {
                _persistence_checkFetched("replies");
                return replies;
        }

        public void _persistence_set_replies(Set replies)
        {
                _persistence_checkFetchedForSet("replies");
                _persistence_propertyChange("replies", this.replies, replies);
                this.replies = replies;
        }

        public String _persistence_get_attachmentType()
        {
                _persistence_checkFetched("attachmentType");
                return attachmentType;
        }

        public void _persistence_set_attachmentType(String attachmentType)
        {
                _persistence_checkFetchedForSet("attachmentType");
                _persistence_propertyChange("attachmentType", this.attachmentType, attachmentType);
                this.attachmentType = attachmentType;
        }

        public CollaborationThreadPostTypes _persistence_get_threadPostTypes()
        {
                _persistence_checkFetched("threadPostTypes");
                return threadPostTypes;
        }

        public void _persistence_set_threadPostTypes(CollaborationThreadPostTypes threadPostTypes)
        {
                _persistence_checkFetchedForSet("threadPostTypes");
                _persistence_propertyChange("threadPostTypes", this.threadPostTypes, threadPostTypes);
                this.threadPostTypes = threadPostTypes;
        }

        public CollaborationThreadPostAuthorTypes _persistence_get_threadPostAuthorTypes()
        {
                _persistence_checkFetched("threadPostAuthorTypes");
                return threadPostAuthorTypes;
        }

        public void _persistence_set_threadPostAuthorTypes(CollaborationThreadPostAuthorTypes threadPostAuthorTypes)
        {
                _persistence_checkFetchedForSet("threadPostAuthorTypes");
                _persistence_propertyChange("threadPostAuthorTypes", this.threadPostAuthorTypes, threadPostAuthorTypes);
                this.threadPostAuthorTypes = threadPostAuthorTypes;
        }

        public String _persistence_get_attachmentName()
        {
                _persistence_checkFetched("attachmentName");
                return attachmentName;
        }

        public void _persistence_set_attachmentName(String attachmentName)
        {
                _persistence_checkFetchedForSet("attachmentName");
                _persistence_propertyChange("attachmentName", this.attachmentName, attachmentName);
                this.attachmentName = attachmentName;
        }

        /**
         * Raw Map type, returned as the live instance that getAttributes hands out.
         */
        public Map _persistence_get_attributes()
        {
                _persistence_checkFetched("attributes");
                return attributes;
        }

        public void _persistence_set_attributes(Map attributes)
        {
                _persistence_checkFetchedForSet("attributes");
                _persistence_propertyChange("attributes", this.attributes, attributes);
                this.attributes = attributes;
        }

        /**
         * ManyToOne defaults to eager fetching in JPA and this field has no value holder, so the
         * field is returned directly after the fetch check.
         */
        public CollaborationThread _persistence_get_collaborationThread()
        {
                _persistence_checkFetched("collaborationThread");
                return collaborationThread;
        }

        public void _persistence_set_collaborationThread(CollaborationThread collaborationThread)
        {
                _persistence_checkFetchedForSet("collaborationThread");
                _persistence_propertyChange("collaborationThread", this.collaborationThread, collaborationThread);
                this.collaborationThread = collaborationThread;
        }

        public CollaborationUser _persistence_get_collaborationUser()
        {
                _persistence_checkFetched("collaborationUser");
                return collaborationUser;
        }

        /**
         * Replaces the user reference and reports the change; the join column is non-null, so a
         * null user here cannot be stored.
         */
        public void _persistence_set_collaborationUser(CollaborationUser collaborationUser)
        {
                _persistence_checkFetchedForSet("collaborationUser");
                _persistence_propertyChange("collaborationUser", this.collaborationUser, collaborationUser);
                this.collaborationUser = collaborationUser;
        }
}
