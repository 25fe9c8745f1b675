/*
 * Maps a tenant-scoped security authority to the orb_authority table: a key, name and description,
 * three persisted Boolean flags, one lazily loaded authentication detail and a list of
 * authorization details. Every public accessor except the pair for removable goes through a
 * _persistence_get_ or _persistence_set_ method. Those methods first run the fetch-group check
 * and, on set, report the old and new value to change tracking before assigning. The
 * authentication reference is kept in step with a value holder: reads refresh the field from the
 * holder, and writes update both.
 */
package com.mivirel.reporting.domain.security;

import com.mivirel.reporting.domain.AbstractAuditingEntity;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

/**
 * The key must be unique per tenant, so two authorities may share an auth_key only if their
 * TENANT_ID values differ.
 */
@Entity
@Table(name = "orb_authority", uniqueConstraints = { @UniqueConstraint(columnNames = { "TENANT_ID", "auth_key" }) })
public class Authority extends AbstractAuditingEntity
        implements
        Serializable,
        PersistenceWeaved,
        PersistenceObject,
        PersistenceWeavedFetchGroups,
        PersistenceWeavedLazy,
        PersistenceWeavedChangeTracking {

	private static final long serialVersionUID = 1L;

	// Left null on new instances, with GenerationType.AUTO letting the provider choose how the
	// value is produced when the row is first persisted.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	@Column(name = "auth_name", nullable = false, length = 100)
	@NoHtmlScriptAllowed
	private String name;

	@Column(name = "auth_key", nullable = false, length = 100)
	@NoHtmlScriptAllowed
	private String authKey;

	@Column(name = "auth_description", length = 2000)
	@NoHtmlScriptAllowed
	private String description;

	// Defaults to FALSE on new instances, but the column allows null, so a setter or a loaded row
	// can still leave it null.
	@Column(name = "sync_on_login")
	private Boolean syncOnLogin = Boolean.FALSE;

	@Column(name = "roles_from_authentication")
	private Boolean rolesFromAuthentication = Boolean.FALSE;

	// Not mapped to a column and not handled by _persistence_get or _persistence_set, so its value
	// is neither stored nor change-tracked.
	@Transient
	private Boolean removable = Boolean.FALSE;

	// Unlike the other two flags, this one defaults to TRUE on new instances.
	@Column(name = "same_as_authentication")
	private Boolean sameAsAuthentication = Boolean.TRUE;

	// Cascade ALL with orphanRemoval means replacing or nulling this reference deletes the old
	// detail row on flush. FetchType.LAZY makes reads go through the value holder declared further
	// down.
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	@JoinColumn(name = "authentication_id")
	private AuthorityDetail authentication;

	// The authority property on AuthorityDetail owns this relation. A detail added here without
	// its authority set to this entity gets no foreign key written, and one removed from the list
	// is deleted as an orphan.
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "authority", orphanRemoval = true)
	private List<AuthorityDetail> authorizations;



	/**
	 * Getter for property id.
	 *
	 * @return Value for property id.
	 */
	public Long getId() {
		return _persistence_get_id();
	}

	/**
	 * Setter for property id.
	 *
	 * @param id New value of property id.
	 */
	public void setId(Long id) {
		_persistence_set_id(id);
	}

	/**
	 * Getter for property name.
	 *
	 * @return Value for property name.
	 */
	public String getName() {
		return _persistence_get_name();
	}

	/**
	 * Setter for property name.
	 *
	 * @param name New value of property name.
	 */
	public void setName(String name) {
		_persistence_set_name(name);
	}

	/**
	 * Getter for property description.
	 *
	 * @return Value for property description.
	 */
	public String getDescription() {
		return _persistence_get_description();
	}

	/**
	 * Setter for property description.
	 *
	 * @param description New value of property description.
	 */
	public void setDescription(String description) {
		_persistence_set_description(description);
	}

	/**
	 * Getter for property syncOnLogin.
	 *
	 * @return Value for property syncOnLogin.
	 */
	public Boolean getSyncOnLogin() {
		return _persistence_get_syncOnLogin();
	}

	/**
	 * Setter for property syncOnLogin.
	 *
	 * @param syncOnLogin New value of property syncOnLogin.
	 */
	public void setSyncOnLogin(Boolean syncOnLogin) {
		_persistence_set_syncOnLogin(syncOnLogin);
	}

	/**
	 * Getter for property sameAsAuthentication.
	 *
	 * @return Value for property sameAsAuthentication.
	 */
	public Boolean getSameAsAuthentication() {
		return _persistence_get_sameAsAuthentication();
	}

	/**
	 * Setter for property sameAsAuthentication.
	 *
	 * @param sameAsAuthentication New value of property sameAsAuthentication.
	 */
	public void setSameAsAuthentication(Boolean sameAsAuthentication) {
		_persistence_set_sameAsAuthentication(sameAsAuthentication);
	}

	/**
	 * Getter for property authentication.
	 *
	 * @return Value for property authentication.
	 */
	public AuthorityDetail getAuthentication() {
		return _persistence_get_authentication();
	}

	/**
	 * Setter for property authentication.
	 *
	 * @param authentication New value of property authentication.
	 */
	public void setAuthentication(AuthorityDetail authentication) {
		_persistence_set_authentication(authentication);
	}

	/**
	 * Getter for property authorizations.
	 *
	 * @return Value for property authorizations.
	 */
	public List<AuthorityDetail> getAuthorizations() {
		return _persistence_get_authorizations();
	}

	/**
	 * Setter for property authorizations.
	 *
	 * @param authorizations New value of property authorizations.
	 */
	public void setAuthorizations(List<AuthorityDetail> authorizations) {
		_persistence_set_authorizations(authorizations);
	}

	/**
	 * Getter for property authKey.
	 *
	 * @return Value for property authKey.
	 */
	public String getAuthKey() {
		return _persistence_get_authKey();
	}

	/**
	 * Setter for property authKey.
	 *
	 * @param authKey New value of property authKey.
	 */
	public void setAuthKey(String authKey) {
		_persistence_set_authKey(authKey);
	}

	@Override
	public String toString() {
		// Reads every value through the tracked accessors rather than the fields, so it runs the
		// fetch checks and resolves the lazy authentication through its value holder. It also
		// prints each authorization detail in the list.
		return "Authority ["
				+ "id="
				+ _persistence_get_id()
				+ ", name="
				+ _persistence_get_name()
				+ ", authKey="
				+ _persistence_get_authKey()
				+ ", description="
				+ _persistence_get_description()
				+ ", syncOnLogin="
				+ _persistence_get_syncOnLogin()
				+ ", sameAsAuthentication="
				+ _persistence_get_sameAsAuthentication()
				+ ", authentication="
				+ _persistence_get_authentication()
				+ ", authorizations="
				+ _persistence_get_authorizations()
				+ "]";
	}

	/**
	 * Getter for property removable.
	 *
	 * @return Value for property removable.
	 */
	public Boolean getRemovable() {
		// Reads and writes the field directly, skipping fetch checks and change events, which fits
		// a field that is never persisted.
		return removable;
	}

	/**
	 * Setter for property removable.
	 *
	 * @param removable New value of property removable.
	 */
	public void setRemovable(Boolean removable) {
		this.removable = removable;
	}

	/**
	 * Getter for property rolesFromAuthentication.
	 *
	 * @return Value for property rolesFromAuthentication.
	 */
	public Boolean getRolesFromAuthentication() {
		return _persistence_get_rolesFromAuthentication();
	}

	/**
	 * Setter for property rolesFromAuthentication.
	 *
	 * @param rolesFromAuthentication New value of property rolesFromAuthentication.
	 */
	public void setRolesFromAuthentication(Boolean rolesFromAuthentication) {
		_persistence_set_rolesFromAuthentication(rolesFromAuthentication);
	}

	// The superclass runs first. The authentication value holder is then cloned so the copy does
	// not share lazy-loading state with the original. Listener, fetch group, session and primary
	// key are reset so the copy is not bound to the original's tracking or session.
	@Override
	public Object _persistence_post_clone() {
		super._persistence_post_clone();
		if (_persistence_authentication_vh != null) {
			_persistence_authentication_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface) _persistence_authentication_vh.clone();
		}

		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	// The parent argument is ignored; each call yields a new, empty Authority with the field
	// defaults above.
	@Override
	public Object _persistence_new(PersistenceObject parent) {
		return new com.mivirel.reporting.domain.security.Authority();
	}

	// Gives the persistence layer raw field access by name, with no fetch check. Any name not
	// listed here goes to the superclass, which covers the inherited audit fields.
	@Override
	public Object _persistence_get(String fieldName) {
		if (fieldName == "authKey") {
			return authKey;
		} else if (fieldName == "authorizations") {
			return authorizations;
		} else if (fieldName == "description") {
			return description;
		} else if (fieldName == "name") {
			return name;
		} else if (fieldName == "id") {
			return id;
		} else if (fieldName == "syncOnLogin") {
			return syncOnLogin;
		} else if (fieldName == "sameAsAuthentication") {
			return sameAsAuthentication;
		} else if (fieldName == "rolesFromAuthentication") {
			return rolesFromAuthentication;
		} else if (fieldName == "authentication") {
			return authentication;
		}
		return super._persistence_get(fieldName);
	}

	// Assigns raw fields by name with no change event. A value of the wrong type fails with
	// ClassCastException, and authorizations is cast only to a raw List.
	@Override
	public void _persistence_set(String fieldName, Object value) {
		if (fieldName == "authKey") {
			authKey = (String) value;
		} else if (fieldName == "authorizations") {
			authorizations = (java.util.List) value;
		} else if (fieldName == "description") {
			description = (String) value;
		} else if (fieldName == "name") {
			name = (String) value;
		} else if (fieldName == "id") {
			id = (Long) value;
		} else if (fieldName == "syncOnLogin") {
			syncOnLogin = (Boolean) value;
		} else if (fieldName == "sameAsAuthentication") {
			sameAsAuthentication = (Boolean) value;
		} else if (fieldName == "rolesFromAuthentication") {
			rolesFromAuthentication = (Boolean) value;
		} else if (fieldName == "authentication") {
			authentication = (com.mivirel.reporting.domain.security.AuthorityDetail) value;
		} else {
			super._persistence_set(fieldName, value);
		}
	}

	public String _persistence_get_authKey() {
		// Runs before the return so a field left out of a partial fetch group can be loaded before
		// it is read.
		_persistence_checkFetched("authKey");
		return authKey;
	}

	// Every scalar setter follows this order: fetch check, change event carrying the current value
	// as the old one, then assignment. Assigning first would make the event report the new value
	// on both sides.
	public void _persistence_set_authKey(String newAuthKey) {
		_persistence_checkFetchedForSet("authKey");
		_persistence_propertyChange("authKey", this.authKey, newAuthKey);
		this.authKey = newAuthKey;
	}

	public java.util.List _persistence_get_authorizations() {
		_persistence_checkFetched("authorizations");
		return authorizations;
	}

	public void _persistence_set_authorizations(java.util.List newAuthorizations) {
		_persistence_checkFetchedForSet("authorizations");
		_persistence_propertyChange("authorizations", this.authorizations, newAuthorizations);
		this.authorizations = newAuthorizations;
	}

	public String _persistence_get_description() {
		_persistence_checkFetched("description");
		return description;
	}

	public void _persistence_set_description(String newDescription) {
		_persistence_checkFetchedForSet("description");
		_persistence_propertyChange("description", this.description, newDescription);
		this.description = newDescription;
	}

	public String _persistence_get_name() {
		_persistence_checkFetched("name");
		return name;
	}

	public void _persistence_set_name(String newName) {
		_persistence_checkFetchedForSet("name");
		_persistence_propertyChange("name", this.name, newName);
		this.name = newName;
	}

	public Long _persistence_get_id() {
		_persistence_checkFetched("id");
		return id;
	}

	public void _persistence_set_id(Long newId) {
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, newId);
		this.id = newId;
	}

	public Boolean _persistence_get_syncOnLogin() {
		_persistence_checkFetched("syncOnLogin");
		return syncOnLogin;
	}

	public void _persistence_set_syncOnLogin(Boolean newSyncOnLogin) {
		_persistence_checkFetchedForSet("syncOnLogin");
		_persistence_propertyChange("syncOnLogin", this.syncOnLogin, newSyncOnLogin);
		this.syncOnLogin = newSyncOnLogin;
	}

	public Boolean _persistence_get_sameAsAuthentication() {
		_persistence_checkFetched("sameAsAuthentication");
		return sameAsAuthentication;
	}

	public void _persistence_set_sameAsAuthentication(Boolean newSameAsAuthentication) {
		_persistence_checkFetchedForSet("sameAsAuthentication");
		_persistence_propertyChange("sameAsAuthentication", this.sameAsAuthentication, newSameAsAuthentication);
		this.sameAsAuthentication = newSameAsAuthentication;
	}

	public Boolean _persistence_get_rolesFromAuthentication() {
		_persistence_checkFetched("rolesFromAuthentication");
		return rolesFromAuthentication;
	}

	public void _persistence_set_rolesFromAuthentication(Boolean newRolesFromAuthentication) {
		_persistence_checkFetchedForSet("rolesFromAuthentication");
		_persistence_propertyChange("rolesFromAuthentication", this.rolesFromAuthentication, newRolesFromAuthentication);
		this.rolesFromAuthentication = newRolesFromAuthentication;
	}

	// Wraps the authentication reference. It is transient, and kept out of XML binding, so only
	// the authentication_id join column is persisted.
	@XmlTransient
	@Transient
	protected WeavedAttributeValueHolderInterface _persistence_authentication_vh;

	// Creates the holder once, seeded with whatever the field holds. The newly-weaved flag tells
	// later calls that the holder came from the field and was not loaded from the database.
	protected void _persistence_initialize_authentication_vh() {
		if (_persistence_authentication_vh == null) {
			_persistence_authentication_vh = new org.eclipse.persistence.indirection.ValueHolder(authentication);
			_persistence_authentication_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public WeavedAttributeValueHolderInterface _persistence_get_authentication_vh() {
		_persistence_initialize_authentication_vh();

		// When the holder mirrors the property, the value read through the accessor is pushed back
		// through the setter if it differs from the holder's value, so both refer to the same
		// object before the holder is returned.
		if (_persistence_authentication_vh.isCoordinatedWithProperty() || _persistence_authentication_vh.isNewlyWeavedValueHolder()) {
			com.mivirel.reporting.domain.security.AuthorityDetail nestedObject = _persistence_get_authentication();
			if (nestedObject != _persistence_authentication_vh.getValue()) {
				_persistence_set_authentication(nestedObject);
			}
		}

		return _persistence_authentication_vh;
	}

	// The passed holder replaces the current one without a null check, so a null argument fails at
	// the isInstantiated call.
	public void _persistence_set_authentication_vh(WeavedAttributeValueHolderInterface authentication_vh) {
		_persistence_authentication_vh = authentication_vh;
		if (_persistence_authentication_vh.isInstantiated()) {
			com.mivirel.reporting.domain.security.AuthorityDetail nestedObject = _persistence_get_authentication();
			Object newObject = _persistence_authentication_vh.getValue();
			if (nestedObject != newObject) {
				_persistence_set_authentication((com.mivirel.reporting.domain.security.AuthorityDetail) newObject);
			}
		} else {
			// Nothing is loaded yet, so the stale field is cleared. The next read then takes its
			// value from the new holder instead.
			this.authentication = null;
		}
	}

	public AuthorityDetail _persistence_get_authentication() {
		_persistence_checkFetched("authentication");
		_persistence_initialize_authentication_vh();
		// The holder is the source of truth. Each read overwrites the field with the holder's
		// value, which on an uninstantiated lazy holder is the point where the detail is loaded.
		this.authentication = (com.mivirel.reporting.domain.security.AuthorityDetail) _persistence_authentication_vh.getValue();
		return authentication;
	}

	public void _persistence_set_authentication(com.mivirel.reporting.domain.security.AuthorityDetail newAuthentication) {
		_persistence_checkFetchedForSet("authentication");
		_persistence_initialize_authentication_vh();
		// Refreshing the field from the holder first makes the change event report the real
		// previous detail, even if the field was null because the holder had not been read yet.
		this.authentication = (com.mivirel.reporting.domain.security.AuthorityDetail) _persistence_authentication_vh.getValue();
		_persistence_propertyChange("authentication", this.authentication, newAuthentication);
		this.authentication = newAuthentication;
		// The holder is updated after the field so later reads through
		// _persistence_get_authentication return the new detail rather than the old one.
		_persistence_authentication_vh.setValue(newAuthentication);
	}

}
