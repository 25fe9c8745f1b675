/*
 * Stores one captured image as a JPA entity joined to its MetaObject row: full image and thumbnail
 * bytes as lazy LOBs, a map of image properties, active and status flags, a lazily loaded owner
 * and the collaboration snapshots that point back to it. The public accessors delegate to
 * _persistence_get_ and _persistence_set_ methods that run the fetch check and report writes
 * through _persistence_propertyChange. The owner is the exception: its current value lives in the
 * _persistence_owner_vh value holder, and the owner field is refreshed from that holder on each
 * read and written into it on each write. addCollabShot keeps both sides of the snapshot link in
 * step, and equality rests on the id, owner, both flags and the image bytes.
 */
package com.mivirel.reporting.collaboration.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.security.User;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

@Entity
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@Table(name = "orb_collab_snapshot")
@DiscriminatorValue(value = "21")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Snapshot extends MetaObject implements PersistenceWeaved, PersistenceObject, PersistenceWeavedFetchGroups,
		PersistenceWeavedLazy, PersistenceWeavedChangeTracking
{
	private static final long serialVersionUID = 1L;
	/**
	 * A primitive flag, false until set; the column is required.
	 */
	@Column(name = "active", nullable = false)
	@NotNull
	private boolean active;
	/**
	 * Owned by the snapshot field of CollaborationSnapshot, loaded lazily, left out of JSON and
	 * cascading every operation; the constructor starts it as an empty HashSet.
	 */
	@OneToMany(targetEntity = CollaborationSnapshot.class, mappedBy = "snapshot", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JsonIgnore
	private Set<CollaborationSnapshot> collaborationSnapshots;
	/**
	 * Starts as an empty HashMap so a new snapshot already has a value for the required column;
	 * setImageProperties accepts any map, null included, without a check.
	 */
	@Column(name = "image_properties", nullable = false)
	private Map<String, Object> imageProperties = new HashMap<>();
	/**
	 * Lazy, unlike the links in CollaborationUser, so reads and writes go through
	 * _persistence_owner_vh rather than this field alone.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "owner_id", nullable = false)
	private User owner;
	/**
	 * Both byte arrays are lazy LOBs; equals and hashCode read snapshotImage but never
	 * snapshotThumbnailImage, so comparing snapshots always touches the full image.
	 */
	@Basic(fetch = FetchType.LAZY)
	@Lob
	@Column(name = "image", nullable = false)
	private byte[] snapshotImage;
	@Basic(fetch = FetchType.LAZY)
	@Lob
	@Column(name = "thumbnail_image", nullable = false)
	private byte[] snapshotThumbnailImage;
	@Column(name = "status", nullable = false)
	@NotNull
	private boolean status;

	/**
	 * Every new instance, including those from _persistence_new, gets empty localized name and
	 * description values and an empty collection, so addCollabShot works before the entity is
	 * persisted.
	 */
	public Snapshot()
	{
		super();
		this.setName(new LocalizedString());
		this.setDescription(new LocalizedString());
		this.collaborationSnapshots = new HashSet<>();
	}

	/**
	 * @param collaborationSnapshot
	 *            the collaborationSnapshot to add and link to this snapshot
	 */
	public void addCollabShot(CollaborationSnapshot collaborationSnapshot)
	{
		// The child is added through the checked getter, then given its back-reference; the
		// child's snapshot field owns the mapping, so without setSnapshot the link would exist
		// only in memory. If the collection was replaced by null, the add throws
		// NullPointerException.
		this._persistence_get_collaborationSnapshots().add(collaborationSnapshot);
		collaborationSnapshot.setSnapshot(this);
	}

	/*
	 * (non-Javadoc)
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(final Object obj)
	{
		// Requires the exact same class, then compares active, owner, the image bytes by content
		// with Arrays.equals, status and the id; name, description, thumbnail, properties and the
		// collection play no part, and unlike CollaborationUser no super.equals call is made.
		if (this == obj)
			return true;
		if ((obj == null) || (this.getClass() != obj.getClass()))
			return false;
		Snapshot other = (Snapshot) obj;
		if ((other != null) && (this._persistence_get_active() != other._persistence_get_active()))
			return false;
		if (this._persistence_get_owner() == null) {
			if ((other != null) && (other._persistence_get_owner() != null))
				return false;
		}
		else if ((other != null) && !this._persistence_get_owner().equals(other._persistence_get_owner()))
			return false;
		if ((other != null) && !Arrays.equals(this._persistence_get_snapshotImage(), other._persistence_get_snapshotImage()))
			return false;
		if ((other != null) && (this._persistence_get_status() != other._persistence_get_status()))
			return false;
		if (this.getId() == null) {
			if ((other != null) && (other.getId() != null))
				return false;
		}
		else if ((other != null) && !this.getId().equals(other.getId()))
			return false;
		return true;
	}

	/**
	 * @return the collaborationSnapshots
	 */
	public Set<CollaborationSnapshot> getCollaborationSnapshots()
	{
		return this._persistence_get_collaborationSnapshots();
	}

	/**
	 * @return the imageProperties
	 */
	public Map<String, Object> getImageProperties()
	{
		return this._persistence_get_imageProperties();
	}

	/**
	 * @return the owner
	 */
	public User getOwner()
	{
		return this._persistence_get_owner();
	}

	/**
	 * @return the snapshotImage
	 */
	public byte[] getSnapshotImage()
	{
		return this._persistence_get_snapshotImage();
	}

	/**
	 * @return the snapshotThumbnailImage
	 */
	public byte[] getSnapshotThumbnailImage()
	{
		return this._persistence_get_snapshotThumbnailImage();
	}

	/*
	 * (non-Javadoc)
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Starts from 31 rather than the inherited hash and folds in the fields equals uses: 1231
		// or 1237 for true or false, 0 for a null reference, Arrays.hashCode for the image. For a
		// blank snapshot: 31*31+1237 = 2198, 2198*31 = 68138, 68138*31 = 2112278, 2112278*31 =
		// 65480618, then 65480618*31+1237 = 2029900395.
		final int prime = 31;
		int result = 31;
		result = (prime * result) + (this._persistence_get_active() ? 1231 : 1237);
		result = (prime * result) + ((this._persistence_get_owner() == null) ? 0 : this._persistence_get_owner().hashCode());
		result = (prime * result) + Arrays.hashCode(this._persistence_get_snapshotImage());
		result = (prime * result) + ((this.getId() == null) ? 0 : this.getId().hashCode());
		// Since status, active, owner and the image all feed the hash, a snapshot held in a
		// HashSet must be removed before any of them changes and added back after.
		result = (prime * result) + (this._persistence_get_status() ? 1231 : 1237);
		return result;
	}

	/**
	 * @return the active
	 */
	public boolean isActive()
	{
		return this._persistence_get_active();
	}

	/**
	 * @return the status
	 */
	public boolean isStatus()
	{
		return this._persistence_get_status();
	}

	/**
	 * @param active
	 *            the active to set
	 */
	public void setActive(boolean active)
	{
		this._persistence_set_active(active);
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
	 * @param imageProperties
	 *            the imageProperties to set
	 */
	public void setImageProperties(Map<String, Object> imageProperties)
	{
		this._persistence_set_imageProperties(imageProperties);
	}

	/**
	 * @param owner
	 *            the owner to set
	 */
	public void setOwner(User owner)
	{
		this._persistence_set_owner(owner);
	}

	/**
	 * @param snapshotImage
	 *            the snapshotImage to set
	 */
	public void setSnapshotImage(byte[] snapshotImage)
	{
		this._persistence_set_snapshotImage(snapshotImage);
	}

	/**
	 * @param snapshotThumbnailImage
	 *            the snapshotThumbnailImage to set
	 */
	public void setSnapshotThumbnailImage(byte[] snapshotThumbnailImage)
	{
		this._persistence_set_snapshotThumbnailImage(snapshotThumbnailImage);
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
	 * Holds the owner's current value; hidden from JPA and JAXB, created on first use by
	 * _persistence_initialize_owner_vh and replaced through _persistence_set_owner_vh.
	 */
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_owner_vh;

	@Override
	public Object _persistence_post_clone()
	{
		super._persistence_post_clone();
		// The holder is cloned so copy and source do not share one holder; otherwise setting the
		// owner on one would change the other.
		if (_persistence_owner_vh != null) {
			_persistence_owner_vh = (WeavedAttributeValueHolderInterface)_persistence_owner_vh.clone();
		}
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * The argument is unused; the no-argument constructor runs, so the new instance already has
	 * its empty name, description and collection.
	 */
	@Override
	public Object _persistence_new(PersistenceObject obj)
	{
		return new Snapshot();
	}

	/**
	 * Looks up the raw field by attribute name with no fetch check; for owner this is the field,
	 * which may differ from the value holder until _persistence_get_owner next runs.
	 */
	@Override
	public Object _persistence_get(String attribute)
	{
		if (attribute == "owner")
			return owner;
		if (attribute == "imageProperties")
			return imageProperties;
		if (attribute == "snapshotImage")
			return snapshotImage;
		if (attribute == "collaborationSnapshots")
			return collaborationSnapshots;
		if (attribute == "active")
			return active;
		if (attribute == "snapshotThumbnailImage")
			return snapshotThumbnailImage;
		if (attribute == "status")
			return status;
		return super._persistence_get(attribute);
	}

	/**
	 * Raw write with a cast to each field's type; an owner written this way updates only the
	 * field, not _persistence_owner_vh, and a null flag value throws on unboxing.
	 */
	@Override
	public void _persistence_set(String attribute, Object value)
	{
		if (attribute == "owner")
			owner = (User)value;
		else if (attribute == "imageProperties")
			imageProperties = (Map)value;
		else if (attribute == "snapshotImage")
			snapshotImage = (byte[])value;
		else if (attribute == "collaborationSnapshots")
			collaborationSnapshots = (Set)value;
		else if (attribute == "active")
			active = (Boolean)value;
		else if (attribute == "snapshotThumbnailImage")
			snapshotThumbnailImage = (byte[])value;
		else if (attribute == "status")
			status = (Boolean)value;
		else
			super._persistence_set(attribute, value);
	}

	/**
	 * The first owner accessor to run wraps the current owner field in a plain ValueHolder flagged
	 * as newly created; later calls leave an existing holder in place.
	 */
	protected void _persistence_initialize_owner_vh()
	{
		if (_persistence_owner_vh == null) {
			_persistence_owner_vh = new ValueHolder(owner);
			_persistence_owner_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * Before handing out the holder, when it is coordinated with the field or newly created, the
	 * owner is read again and pushed through the setter if it is not the very object the holder
	 * returns, so field and holder name one instance.
	 */
	public WeavedAttributeValueHolderInterface _persistence_get_owner_vh()
	{
		_persistence_initialize_owner_vh();
		if ((_persistence_owner_vh.isCoordinatedWithProperty()) || (_persistence_owner_vh.isNewlyWeavedValueHolder())) {
			// keep the value holder in step with the owner field
			User originalValue = _persistence_get_owner();
			if (originalValue != _persistence_owner_vh.getValue()) {
				_persistence_set_owner(originalValue);
			}
		}
		return _persistence_owner_vh;
	}

	/**
	 * Installs the given holder; if it already holds a value, that value goes into the field
	 * through the setter, with a change event when it differs by reference, otherwise the field is
	 * nulled until the holder is read. A null argument throws NullPointerException.
	 */
	public void _persistence_set_owner_vh(WeavedAttributeValueHolderInterface owner_vh)
	{
		_persistence_owner_vh = owner_vh;
		if (_persistence_owner_vh.isInstantiated()) {
			User newValue = _persistence_get_owner();
			Object currentValue = _persistence_owner_vh.getValue();
			if (newValue != currentValue) {
				_persistence_set_owner((User)currentValue);
			}
		}
		else {
			owner = null;
		}
	}

	/**
	 * The holder wins: each read overwrites the owner field with the holder's value, so an owner
	 * assigned straight to the field is replaced on the next read.
	 */
	public User _persistence_get_owner()
	{
		_persistence_checkFetched("owner");
		_persistence_initialize_owner_vh();
		owner = (User)_persistence_owner_vh.getValue();
		return owner;
	}

	public void _persistence_set_owner(User owner)
	{
		_persistence_checkFetchedForSet("owner");
		_persistence_initialize_owner_vh();
		// The field is refreshed from the holder first so _persistence_propertyChange gets the
		// current owner as the old value; then field and holder both take the new owner.
		this.owner = (User)_persistence_owner_vh.getValue();
		_persistence_propertyChange("owner", this.owner, owner);
		this.owner = owner;
		_persistence_owner_vh.setValue(owner);
	}

	public Map _persistence_get_imageProperties()
	{
		_persistence_checkFetched("imageProperties");
		return imageProperties;
	}

	public void _persistence_set_imageProperties(Map imageProperties)
	{
		_persistence_checkFetchedForSet("imageProperties");
		_persistence_propertyChange("imageProperties", this.imageProperties, imageProperties);
		this.imageProperties = imageProperties;
	}

	public byte[] _persistence_get_snapshotImage()
	{
		// Returns the stored array itself, so a caller that edits its bytes changes the entity
		// with no change event from this class.
		_persistence_checkFetched("snapshotImage");
		return snapshotImage;
	}

	public void _persistence_set_snapshotImage(byte[] snapshotImage)
	{
		_persistence_checkFetchedForSet("snapshotImage");
		_persistence_propertyChange("snapshotImage", this.snapshotImage, snapshotImage);
		this.snapshotImage = snapshotImage;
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

	public boolean _persistence_get_active()
	{
		_persistence_checkFetched("active");
		return active;
	}

	public void _persistence_set_active(boolean active)
	{
		_persistence_checkFetchedForSet("active");
		// The flags are boxed for _persistence_propertyChange, and the call is made even when the
		// new value equals the old one.
		_persistence_propertyChange("active", new Boolean(this.active), new Boolean(active));
		this.active = active;
	}

	public byte[] _persistence_get_snapshotThumbnailImage()
	{
		_persistence_checkFetched("snapshotThumbnailImage");
		return snapshotThumbnailImage;
	}

	public void _persistence_set_snapshotThumbnailImage(byte[] snapshotThumbnailImage)
	{
		_persistence_checkFetchedForSet("snapshotThumbnailImage");
		_persistence_propertyChange("snapshotThumbnailImage", this.snapshotThumbnailImage, snapshotThumbnailImage);
		this.snapshotThumbnailImage = snapshotThumbnailImage;
	}

	public boolean _persistence_get_status()
	{
		_persistence_checkFetched("status");
		return status;
	}

	public void _persistence_set_status(boolean status)
	{
		_persistence_checkFetchedForSet("status");
		_persistence_propertyChange("status", new Boolean(this.status), new Boolean(status));
		this.status = status;
	}
}
