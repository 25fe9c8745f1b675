package com.mivirel.reporting.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorType;
import javax.persistence.EntityListeners;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.annotations.Multitenant;
import org.eclipse.persistence.annotations.MultitenantType;
import org.eclipse.persistence.annotations.TenantDiscriminatorColumn;
import org.eclipse.persistence.config.PersistenceUnitProperties;
import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;
import org.springframework.beans.BeanUtils;
import org.springframework.data.annotation.AccessType;
import org.springframework.data.annotation.CreatedBy;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedBy;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;
import org.springframework.util.ReflectionUtils;

/**
 * Root of the audited, tenant-scoped entities. Spring Data auditing fills created/modified by (the
 * user id from AuditorAwareImpl) and dates; TENANT_ID is EclipseLink's single-table tenant
 * discriminator, taken from the "eclipselink.tenant-id" property of the entity manager.
 * <p>
 * The class carries the members EclipseLink's weaver puts on the root of a woven hierarchy, which
 * the woven subclasses call through super. The audit fields are written by the auditing listener
 * through their setters (property access), so woven change tracking sees them.
 * PersistenceWeavedLazy is left to the subclasses that declare it: on the root it would make
 * EclipseLink expect woven value-holder methods on every subclass with a lazy to-one mapping.
 * FetchGroupTracker is left out too: EclipseLink would then answer getReference (JpaRepository.getOne)
 * for the plain, unwoven subclasses with an instance that holds only its id.
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
@Multitenant(MultitenantType.SINGLE_TABLE)
@TenantDiscriminatorColumn(name = "TENANT_ID", contextProperty = PersistenceUnitProperties.MULTITENANT_PROPERTY_DEFAULT, discriminatorType = DiscriminatorType.INTEGER)
public abstract class AbstractAuditingEntity implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, ChangeTracker {

	private static final long serialVersionUID = 1L;

	@CreatedBy
	@AccessType(AccessType.Type.PROPERTY)
	@Column(name = "created_by")
	private Long createdBy;

	@CreatedDate
	@AccessType(AccessType.Type.PROPERTY)
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "created_date")
	private Date createdDate;

	@LastModifiedBy
	@AccessType(AccessType.Type.PROPERTY)
	@Column(name = "last_modified_by")
	private Long lastModifiedBy;

	@LastModifiedDate
	@AccessType(AccessType.Type.PROPERTY)
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "last_modified_date")
	private Date lastModifiedDate;

	public Long getCreatedBy() {
		return _persistence_get_createdBy();
	}

	public void setCreatedBy(Long createdBy) {
		_persistence_set_createdBy(createdBy);
	}

	public Date getCreatedDate() {
		return _persistence_get_createdDate();
	}

	public void setCreatedDate(Date createdDate) {
		_persistence_set_createdDate(createdDate);
	}

	public Long getLastModifiedBy() {
		return _persistence_get_lastModifiedBy();
	}

	public void setLastModifiedBy(Long lastModifiedBy) {
		_persistence_set_lastModifiedBy(lastModifiedBy);
	}

	public Date getLastModifiedDate() {
		return _persistence_get_lastModifiedDate();
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		_persistence_set_lastModifiedDate(lastModifiedDate);
	}

	// EclipseLink Weaved Methods

	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	protected transient PropertyChangeListener _persistence_listener;
	// Not Java-transient, so the fetch group stays in the serialized form; kept out of JSON.
	@Transient
	@XmlTransient
	@JsonIgnore
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;

	// Subclasses clear their own holders and call this first.
	public Object _persistence_post_clone() {
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
		throw (T) ex;
	}

	public Object _persistence_getId() {
		return _persistence_primaryKey;
	}

	public void _persistence_setId(Object id) {
		_persistence_primaryKey = id;
	}

	public CacheKey _persistence_getCacheKey() {
		return _persistence_cacheKey;
	}

	public void _persistence_setCacheKey(CacheKey cacheKey) {
		_persistence_cacheKey = cacheKey;
	}

	// Woven subclasses return their own new instance; a subclass that is not woven gets a new
	// instance of its runtime class.
	public Object _persistence_new(PersistenceObject original) {
		return BeanUtils.instantiateClass(getClass());
	}

	/**
	 * Names are compared by reference, as in the woven subclasses. A name that is none of the
	 * audit attributes belongs to a class between a woven subclass and this root that is not woven
	 * (for example MetaObject), so it is read from that class's field.
	 */
	public Object _persistence_get(String attributeName) {
		if (attributeName == "createdBy") {
			return createdBy;
		}
		if (attributeName == "createdDate") {
			return createdDate;
		}
		if (attributeName == "lastModifiedBy") {
			return lastModifiedBy;
		}
		if (attributeName == "lastModifiedDate") {
			return lastModifiedDate;
		}
		Field field = ReflectionUtils.findField(getClass(), attributeName);
		if (field == null) {
			return null;
		}
		ReflectionUtils.makeAccessible(field);
		return ReflectionUtils.getField(field, this);
	}

	public void _persistence_set(String attributeName, Object value) {
		if (attributeName == "createdBy") {
			this.createdBy = (Long) value;
			return;
		}
		if (attributeName == "createdDate") {
			this.createdDate = (Date) value;
			return;
		}
		if (attributeName == "lastModifiedBy") {
			this.lastModifiedBy = (Long) value;
			return;
		}
		if (attributeName == "lastModifiedDate") {
			this.lastModifiedDate = (Date) value;
			return;
		}
		Field field = ReflectionUtils.findField(getClass(), attributeName);
		if (field != null) {
			ReflectionUtils.makeAccessible(field);
			ReflectionUtils.setField(field, this, value);
		}
	}

	public Long _persistence_get_createdBy() {
		_persistence_checkFetched("createdBy");
		return createdBy;
	}

	public void _persistence_set_createdBy(Long createdBy) {
		_persistence_checkFetchedForSet("createdBy");
		_persistence_propertyChange("createdBy", this.createdBy, createdBy);
		this.createdBy = createdBy;
	}

	public Date _persistence_get_createdDate() {
		_persistence_checkFetched("createdDate");
		return createdDate;
	}

	public void _persistence_set_createdDate(Date createdDate) {
		_persistence_checkFetchedForSet("createdDate");
		_persistence_propertyChange("createdDate", this.createdDate, createdDate);
		this.createdDate = createdDate;
	}

	public Long _persistence_get_lastModifiedBy() {
		_persistence_checkFetched("lastModifiedBy");
		return lastModifiedBy;
	}

	public void _persistence_set_lastModifiedBy(Long lastModifiedBy) {
		_persistence_checkFetchedForSet("lastModifiedBy");
		_persistence_propertyChange("lastModifiedBy", this.lastModifiedBy, lastModifiedBy);
		this.lastModifiedBy = lastModifiedBy;
	}

	public Date _persistence_get_lastModifiedDate() {
		_persistence_checkFetched("lastModifiedDate");
		return lastModifiedDate;
	}

	public void _persistence_set_lastModifiedDate(Date lastModifiedDate) {
		_persistence_checkFetchedForSet("lastModifiedDate");
		_persistence_propertyChange("lastModifiedDate", this.lastModifiedDate, lastModifiedDate);
		this.lastModifiedDate = lastModifiedDate;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}

	// Nothing is reported until EclipseLink attaches a listener; values are compared by reference.
	public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
		if (_persistence_listener != null) {
			if (oldValue != newValue) {
				_persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
			}
		}
	}

	public Session _persistence_getSession() {
		return this._persistence_session;
	}

	public void _persistence_setSession(Session session) {
		this._persistence_session = session;
	}

	public FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}

	public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
		this._persistence_fetchGroup = fetchGroup;
	}

	public boolean _persistence_shouldRefreshFetchGroup() {
		return this._persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
		this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}

	public void _persistence_resetFetchGroup() {
	}

	// A null fetch group means the whole entity was loaded.
	public boolean _persistence_isAttributeFetched(String attribute) {
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	// An unfetched attribute is loaded through EntityManagerImpl before the getter reads it.
	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker) this, attribute);
		}
	}

	public void _persistence_checkFetchedForSet(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttributeForSet((FetchGroupTracker) this, attribute);
		}
	}
}
