/*
 * JPA entity for the orb_plugins table, extending MetaObject with a lazily loaded binary
 * attachment, its name and type, and a required owner. Every public accessor goes through a
 * _persistence_ method that first checks the attribute is fetched and, on writes, reports the old
 * and new value through _persistence_propertyChange before assigning. The owner is kept both in
 * its field and in a value holder, and the owner methods keep the two in step, with the holder's
 * value winning on reads. Equality and hashing use the attachment bytes, name and type on top of
 * the superclass.
 */
package com.mivirel.reporting.externalplugin.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.security.User;

import java.util.Arrays;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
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

@Entity
@Table(name = "orb_plugins")
@JsonIgnoreProperties(ignoreUnknown = true)
@PrimaryKeyJoinColumn(referencedColumnName="id")
@DiscriminatorValue(value = "34")
public class ExternalPlugin extends MetaObject implements PersistenceWeaved, PersistenceObject,
		PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Raw bytes loaded only on first access and compared by content in equals and hashCode.
	 */
	@Basic(fetch = FetchType.LAZY)
	@Lob
	@Column(name = "attachment")
	private byte[] attachment;

	@Column(name = "attachment_name")
	@Size(max = 100)
	private String attachmentName;
	
	@Column(name = "attachment_type")
    @Size(max = 50)
    private String attachmentType;
	
	/**
	 * Read and written through _persistence_owner_vh; when the field and the holder differ, the
	 * holder's value is what getters return.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "owner_id", nullable = false)
	private User owner;
	
	// lazy value holder for the owner relation
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_owner_vh;
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Requires an exact class match, so an instance of a subclass is never equal to this one.
		if (getClass() != obj.getClass())
			return false;
		ExternalPlugin other = (ExternalPlugin) obj;
		if (!Arrays.equals(_persistence_get_attachment(), other._persistence_get_attachment()))
			return false;
		if (_persistence_get_attachmentName() == null) {
			if (other._persistence_get_attachmentName() != null)
				return false;
		} else if (!_persistence_get_attachmentName().equals(other._persistence_get_attachmentName()))
			return false;
		if (_persistence_get_attachmentType() == null) {
			if (other._persistence_get_attachmentType() != null)
				return false;
		} else if (!_persistence_get_attachmentType().equals(other._persistence_get_attachmentType()))
			return false;
		return true;
	}

	/**
	 * Uses the same fields as equals, with the attachment hashed by content, so equal plugins hash
	 * alike; the owner is left out of both.
	 */
	@Override
	public int hashCode() {
		int result = Objects.hash(super.hashCode(), _persistence_get_attachmentName(), _persistence_get_attachmentType());
		result = 31 * result + Arrays.hashCode(_persistence_get_attachment());
		return result;
	}

	public byte[] getAttachment() {
		return _persistence_get_attachment();
	}

	public void setAttachment(byte[] attachment) {
		_persistence_set_attachment(attachment);
	}

	public String getAttachmentName() {
		return _persistence_get_attachmentName();
	}

	public void setAttachmentName(String attachmentName) {
		_persistence_set_attachmentName(attachmentName);
	}

	public String getAttachmentType() {
		return _persistence_get_attachmentType();
	}

	public void setAttachmentType(String attachmentType) {
		_persistence_set_attachmentType(attachmentType);
	}


	public User getOwner() {
		return _persistence_get_owner();
	}

	public void setOwner(User owner) {
		_persistence_set_owner(owner);
	}
	
	/**
	 * Starts name and description as empty LocalizedString objects rather than null.
	 */
	public ExternalPlugin(){
		this.setName(new LocalizedString());
		this.setDescription(new LocalizedString());
	}

	/**
	 * Gives the copy its own owner holder so it does not share one with the original, and clears
	 * the listener, fetch group, session and primary key, detaching the copy from tracking.
	 */
	@Override
	public Object _persistence_post_clone() {
		super._persistence_post_clone();
		if (_persistence_owner_vh != null) {
			_persistence_owner_vh = (WeavedAttributeValueHolderInterface) _persistence_owner_vh.clone();
		}
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	@Override
	public Object _persistence_new(PersistenceObject object) {
		return new ExternalPlugin();
	}

	/**
	 * Matches names by reference, so only the same interned name strings select these fields; any
	 * other name falls through to the superclass.
	 */
	@Override
	public Object _persistence_get(String s) {
		if (s == "owner") {
			return owner;
		}
		if (s == "attachment") {
			return attachment;
		}
		if (s == "attachmentType") {
			return attachmentType;
		}
		if (s == "attachmentName") {
			return attachmentName;
		}
		return super._persistence_get(s);
	}

	/**
	 * Assigns fields directly, bypassing the fetch checks and change events of the typed setters;
	 * unknown names go to the superclass.
	 */
	@Override
	public void _persistence_set(String s, Object o) {
		if (s == "owner") {
			owner = (User) o;
			return;
		}
		if (s == "attachment") {
			attachment = (byte[]) o;
			return;
		}
		if (s == "attachmentType") {
			attachmentType = (String) o;
			return;
		}
		if (s == "attachmentName") {
			attachmentName = (String) o;
			return;
		}
		super._persistence_set(s, o);
	}

	/**
	 * Creates the holder at most once, wrapping the current field value, and marks it as newly
	 * created.
	 */
	protected void _persistence_initialize_owner_vh() {
		if (_persistence_owner_vh == null) {
			_persistence_owner_vh = new ValueHolder(owner);
			_persistence_owner_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * When the holder is coordinated with the field or newly created, it re-reads the owner and
	 * writes it back if the holder holds a different object, so callers get a holder in step with
	 * the field.
	 */
	public WeavedAttributeValueHolderInterface _persistence_get_owner_vh() {
		_persistence_initialize_owner_vh();
		if (_persistence_owner_vh.isCoordinatedWithProperty() || _persistence_owner_vh.isNewlyWeavedValueHolder()) {
			User user = _persistence_get_owner();
			if (user != _persistence_owner_vh.getValue()) {
				_persistence_set_owner(user);
			}
		}
		return _persistence_owner_vh;
	}

	/**
	 * An instantiated holder pushes its value into the field through the setter when it differs;
	 * an uninstantiated one clears the field, so the next read goes through the holder.
	 */
	public void _persistence_set_owner_vh(WeavedAttributeValueHolderInterface wavhi) {
		_persistence_owner_vh = wavhi;
		if (wavhi.isInstantiated()) {
			User user = _persistence_get_owner();
			Object value = wavhi.getValue();
			if (user != value) {
				_persistence_set_owner((User) value);
			}
		} else {
			owner = null;
		}
	}

	/**
	 * Refreshes the field from the holder on every read.
	 */
	public User _persistence_get_owner() {
		_persistence_checkFetched("owner");
		_persistence_initialize_owner_vh();
		owner = (User) _persistence_owner_vh.getValue();
		return owner;
	}

	/**
	 * Reloads the old owner from the holder before reporting the change so listeners see the
	 * holder's actual old value, then updates both the field and the holder.
	 */
	public void _persistence_set_owner(User owner) {
		_persistence_checkFetchedForSet("owner");
		_persistence_initialize_owner_vh();
		this.owner = (User) _persistence_owner_vh.getValue();
		_persistence_propertyChange("owner", this.owner, owner);
		this.owner = owner;
		_persistence_owner_vh.setValue(owner);
	}

	public byte[] _persistence_get_attachment() {
		_persistence_checkFetched("attachment");
		return attachment;
	}

	/**
	 * Reports the change before assigning so this.attachment still holds the old value; the
	 * attachmentType and attachmentName setters follow the same order.
	 */
	public void _persistence_set_attachment(byte[] attachment) {
		_persistence_checkFetchedForSet("attachment");
		_persistence_propertyChange("attachment", this.attachment, attachment);
		this.attachment = attachment;
	}

	public String _persistence_get_attachmentType() {
		_persistence_checkFetched("attachmentType");
		return attachmentType;
	}

	public void _persistence_set_attachmentType(String attachmentType) {
		_persistence_checkFetchedForSet("attachmentType");
		_persistence_propertyChange("attachmentType", this.attachmentType, attachmentType);
		this.attachmentType = attachmentType;
	}

	public String _persistence_get_attachmentName() {
		_persistence_checkFetched("attachmentName");
		return attachmentName;
	}

	public void _persistence_set_attachmentName(String attachmentName) {
		_persistence_checkFetchedForSet("attachmentName");
		_persistence_propertyChange("attachmentName", this.attachmentName, attachmentName);
		this.attachmentName = attachmentName;
	}

}
