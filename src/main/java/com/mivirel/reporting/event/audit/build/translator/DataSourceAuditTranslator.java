/*
 * Turns a data-source create, update or delete into an audit event context whose change list names
 * the fields that were set or altered. prepareContext picks a builder by change type. A delete
 * records the old name, a create lists the new source's populated fields, and an update compares
 * old against new field by field and then over the attribute keys both sources share. Each builder
 * also stores the affected id in objectId as a side effect, so the list has to be built before the
 * id is copied into the context. Any other change type yields an empty list and a null id.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DataSourceAuditTranslator extends AuditTranslator {

	/**
	 * State before the change; read for delete and update, not read on create.
	 */
	private SqlDataSource oldDataSource;
	/**
	 * State after the change; read for create and update, not read on delete.
	 */
	private SqlDataSource newDataSource;
	/**
	 * Id of the audited source; it is filled in only while the change list is being built and
	 * stays null until then.
	 */
	private Long objectId;
	/**
	 * Fixed keys written into change items; the attribute loops use each attribute's own map key
	 * instead.
	 */
	private final static String NAME = "name";
	private final static String DESCRIPTION = "description";
	private final static String DIALECT_TYPE = "dialectType";
	private final static String HOSTNAME = "hostname";
	private final static String USERNAME = "username";
	private final static String DATABASE_NAME = "databaseName";
	private final static String PORT = "port";
	private final static String SERVER_NAME = "servername";
	private final static String JDBC_URL = "jdbcUrl";
	private final static String JNDI_NAME = "jndiName";

	@Override
	public EventContext prepareContext() {
		AuditEventContext context = new AuditEventContext();
		// The changes must be built first, because that call is what sets objectId for the
		// setObjectId call below; reversing the two steps would put a null id into the context.
		context.setChanges(getDataSourceChanges(changeType, oldDataSource,
				newDataSource));
		// action, actor and message are inherited from AuditTranslator and are copied as they
		// stand.
		context.setActionType(action);
		context.setActor(actor);
		context.setMessage(message);
		context.setChangeType(changeType);
		context.setObjectId(objectId);
		return context;
	}

	/**
	 * Dispatches on change type: create and update return their own lists, and delete builds a
	 * one-item list here. changeType must be non-null because equals is called on it.
	 */
	private List<AuditEventContextChangeItem> getDataSourceChanges(
			AuditChangeType changeType, SqlDataSource oldDataSource,
			SqlDataSource newDataSource) {
		List<AuditEventContextChangeItem> changes = new ArrayList<>();
		if (changeType.equals(AuditChangeType.DELETE)) {
			AuditEventContextChangeItem changeItem = new AuditEventContextChangeItem();
			changeItem.setKey(NAME);
			// A delete keeps only the old source's id and name, and the name goes into newValue
			// with no oldValue set.
			objectId = oldDataSource.getId();
			changeItem.setNewValue(oldDataSource.getDefaultLocaleName());
			changes.add(changeItem);
		} else if (changeType.equals(AuditChangeType.CREATE)) {
			return getDataSourceChange(newDataSource);
		} else if (changeType.equals(AuditChangeType.UPDATE)) {
			return getUpdatedDataSourceChanges(oldDataSource, newDataSource);
		}
		// Reached for delete (one item) or for any other change type (an empty list, with objectId
		// left null).
		return changes;
	}

	/**
	 * Emits one item per field whose value differs, carrying both the old and new value; the id is
	 * always taken from the old source.
	 */
	private List<AuditEventContextChangeItem> getUpdatedDataSourceChanges(
			SqlDataSource oldDataSource, SqlDataSource newDataSource) {
		objectId = oldDataSource.getId();
		List<AuditEventContextChangeItem> changes = new ArrayList<>();
		// Name and dialect type are compared by calling equals on the old value, so the old source
		// must have both set. A null new value counts as a change.
		if (!oldDataSource.getDefaultLocaleName().equals(
				newDataSource.getDefaultLocaleName())) {
			AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
			nameChange.setKey(NAME);
			nameChange.setNewValue(newDataSource.getDefaultLocaleName());
			nameChange.setOldValue(oldDataSource.getDefaultLocaleName());
			changes.add(nameChange);
		}
		if (!oldDataSource.getDialectType().equals(
				newDataSource.getDialectType())) {
			AuditEventContextChangeItem dialectChange = new AuditEventContextChangeItem();
			dialectChange.setKey(DIALECT_TYPE);
			dialectChange.setNewValue(newDataSource.getDialectType());
			dialectChange.setOldValue(oldDataSource.getDialectType());
			changes.add(dialectChange);
		}
		// From here on a field is compared only when its new value is non-null. Clearing a field
		// to null therefore records no item, while a non-null new value over a null old one does
		// record a change.
		if (newDataSource.getHostname() != null) {
			if (!newDataSource.getHostname().equals(
					oldDataSource.getHostname())) {
				AuditEventContextChangeItem hostNameChange = new AuditEventContextChangeItem();
				hostNameChange.setKey(HOSTNAME);
				hostNameChange.setNewValue(newDataSource.getHostname());
				hostNameChange.setOldValue(oldDataSource.getHostname());
				changes.add(hostNameChange);
			}
		}
		if (newDataSource.getUsername() != null) {
			if (!newDataSource.getUsername().equals(
					oldDataSource.getUsername())) {
				AuditEventContextChangeItem userNameChange = new AuditEventContextChangeItem();
				userNameChange.setKey(USERNAME);
				userNameChange.setNewValue(newDataSource.getUsername());
				userNameChange.setOldValue(oldDataSource.getUsername());
				changes.add(userNameChange);
			}
		}
		if (newDataSource.getDatabaseName() != null) {
			if (!newDataSource.getDatabaseName().equals(
					oldDataSource.getDatabaseName())) {
				AuditEventContextChangeItem databaseNameChange = new AuditEventContextChangeItem();
				databaseNameChange.setKey(DATABASE_NAME);
				databaseNameChange.setNewValue(newDataSource.getDatabaseName());
				databaseNameChange.setOldValue(oldDataSource.getDatabaseName());
				changes.add(databaseNameChange);
			}
		}
		if (newDataSource.getPort() != null) {
			// Example: an old port "5432" and a new port "5433" give one port item with oldValue
			// "5432" and newValue "5433"; equal ports give nothing.
			if (!newDataSource.getPort().equals(oldDataSource.getPort())) {
				AuditEventContextChangeItem portChange = new AuditEventContextChangeItem();
				portChange.setKey(PORT);
				portChange.setNewValue(newDataSource.getPort());
				portChange.setOldValue(oldDataSource.getPort());
				changes.add(portChange);
			}
		}
		if (newDataSource.getServername() != null) {
			// This comparison calls equals on the
			// new value. A null old server name is therefore compared rather than dereferenced.
			if (!newDataSource.getServername().equals(oldDataSource.getServername())) {
				AuditEventContextChangeItem serverNameChange = new AuditEventContextChangeItem();
				serverNameChange.setKey(SERVER_NAME);
				serverNameChange.setNewValue(newDataSource.getServername());
				serverNameChange.setOldValue(oldDataSource.getServername());
				changes.add(serverNameChange);
			}
		}
		if (newDataSource.getJdbcUrl() != null) {
			if (!newDataSource.getJdbcUrl().equals(oldDataSource.getJdbcUrl())) {
				AuditEventContextChangeItem jdbcUrlChange = new AuditEventContextChangeItem();
				jdbcUrlChange.setKey(JDBC_URL);
				jdbcUrlChange.setNewValue(newDataSource.getJdbcUrl());
				jdbcUrlChange.setOldValue(oldDataSource.getJdbcUrl());
				changes.add(jdbcUrlChange);
			}
		}
		if (newDataSource.getJndiName() != null) {
			if (!newDataSource.getJndiName().equals(oldDataSource.getJndiName())) {
				AuditEventContextChangeItem jndiNameChange = new AuditEventContextChangeItem();
				jndiNameChange.setKey(JNDI_NAME);
				jndiNameChange.setNewValue(newDataSource.getJndiName());
				jndiNameChange.setOldValue(oldDataSource.getJndiName());
				changes.add(jndiNameChange);
			}
		}
		if (newDataSource.getDefaultLocaleDescription() != null) {
			if (!newDataSource.getDefaultLocaleDescription().equals(
					oldDataSource.getDefaultLocaleDescription())) {
				AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem();
				descriptionChange.setKey(DESCRIPTION);
				descriptionChange.setNewValue(newDataSource
						.getDefaultLocaleDescription());
				descriptionChange.setOldValue(oldDataSource
						.getDefaultLocaleDescription());
				changes.add(descriptionChange);
			}
		}
		// Only attribute keys present in both maps are compared, so added or removed attributes
		// produce no item. Values are compared through toString ignoring case, so "TRUE" against
		// "true" records no change. Both values must be non-null.
		Map<String, Object> attrs = newDataSource.getAttrs();
		for (Map.Entry<String, Object> entry : attrs.entrySet()) {
			if (oldDataSource.getAttrs().containsKey(entry.getKey())) {
				if (!entry.getValue().toString()
						.equalsIgnoreCase(oldDataSource.getAttrs().get(entry.getKey()).toString())) {
					AuditEventContextChangeItem attrChange = new AuditEventContextChangeItem();
					attrChange.setKey(entry.getKey());
					attrChange.setNewValue(entry.getValue().toString());
					attrChange.setOldValue(oldDataSource.getAttrs().get(entry.getKey()).toString());
					changes.add(attrChange);
				}
			}
		}
		return changes;
	}

	/**
	 * Lists the values a newly created source carries, as new values only, and takes the id from
	 * the new source.
	 */
	private List<AuditEventContextChangeItem> getDataSourceChange(
			SqlDataSource newDataSource) {
		objectId = newDataSource.getId();
		List<AuditEventContextChangeItem> insertChanges = new ArrayList<>();
		AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
		nameChange.setKey(NAME);
		nameChange.setNewValue(newDataSource.getDefaultLocaleName());
		insertChanges.add(nameChange);

		AuditEventContextChangeItem dialectChange = new AuditEventContextChangeItem();
		dialectChange.setKey(DIALECT_TYPE);
		dialectChange.setNewValue(newDataSource.getDialectType());
		insertChanges.add(dialectChange);
		// Boolean.FALSE.equals treats a null flag like true. An unset or true flag records only
		// the JDBC URL, and only a flag of exactly false records host, user, database, port and
		// server name.
		if(Boolean.FALSE.equals(newDataSource.getDerivedFromJdbcUrl())){
			// The host name is added even when it is null or empty; the fields after it are
			// skipped by StringUtils.isNotEmpty when null or "".
			AuditEventContextChangeItem hostNameChange = new AuditEventContextChangeItem();
			hostNameChange.setKey(HOSTNAME);
			hostNameChange.setNewValue(newDataSource.getHostname());
			insertChanges.add(hostNameChange);
			String user = newDataSource.getUsername();
			if (StringUtils.isNotEmpty(user)) {
				AuditEventContextChangeItem userNameChange = new AuditEventContextChangeItem();
				userNameChange.setKey(USERNAME);
				userNameChange.setNewValue(user);
				insertChanges.add(userNameChange);
			}
			String databaseName = newDataSource.getDatabaseName();
			if (StringUtils.isNotEmpty(databaseName)) {
				AuditEventContextChangeItem databaseNameChange = new AuditEventContextChangeItem();
				databaseNameChange.setKey(DATABASE_NAME);
				databaseNameChange.setNewValue(databaseName);
				insertChanges.add(databaseNameChange);
			}
			String port = newDataSource.getPort();
			if (StringUtils.isNotEmpty(port)) {
				AuditEventContextChangeItem portChange = new AuditEventContextChangeItem();
				portChange.setKey(PORT);
				portChange.setNewValue(port);
				insertChanges.add(portChange);
			}
			String servername = newDataSource.getServername();
			if (StringUtils.isNotEmpty(servername)) {
				AuditEventContextChangeItem serverNameChange = new AuditEventContextChangeItem();
				serverNameChange.setKey(SERVER_NAME);
				serverNameChange.setNewValue(servername);
				insertChanges.add(serverNameChange);
			}
		}else{
			String jdbcUrl = newDataSource.getJdbcUrl();
			if (StringUtils.isNotEmpty(jdbcUrl)) {
				AuditEventContextChangeItem jdbcUrlChange = new AuditEventContextChangeItem();
				jdbcUrlChange.setKey(JDBC_URL);
				jdbcUrlChange.setNewValue(jdbcUrl);
				insertChanges.add(jdbcUrlChange);
			}
		}
		// Description and JNDI name are recorded in either connection style, but only when
		// non-empty.
		String defaultLocaleDescription = newDataSource
				.getDefaultLocaleDescription();
		if (StringUtils.isNotEmpty(defaultLocaleDescription)) {
			AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem();
			descriptionChange.setKey(DESCRIPTION);
			descriptionChange.setNewValue(defaultLocaleDescription);
			insertChanges.add(descriptionChange);
		}
		String jndiName = newDataSource
				.getJndiName();
		if (StringUtils.isNotEmpty(jndiName)) {
			AuditEventContextChangeItem jndiNameChange = new AuditEventContextChangeItem();
			jndiNameChange.setKey(JNDI_NAME);
			jndiNameChange.setNewValue(jndiName);
			insertChanges.add(jndiNameChange);
		}
		// Every attribute is recorded with its toString value, so each attribute value must be
		// non-null here.
		Map<String, Object> attrs = newDataSource.getAttrs();
		for (Map.Entry<String, Object> entry : attrs.entrySet()) {
			AuditEventContextChangeItem attrChange = new AuditEventContextChangeItem();
			attrChange.setKey(entry.getKey());
			attrChange.setNewValue(entry.getValue().toString());
			insertChanges.add(attrChange);
		}
		return insertChanges;
	}

	/**
	 * Stores the two sources and the inherited action, message and change type, and computes
	 * nothing until prepareContext runs. Which source may be null depends on the change type:
	 * delete reads only the old one, create only the new one, and update both.
	 */
	public DataSourceAuditTranslator(AuditActionType action, String message,
			AuditChangeType changeType, SqlDataSource oldDataSource,
			SqlDataSource newDataSource) {

		this.oldDataSource = oldDataSource;
		this.newDataSource = newDataSource;
		this.action = action;
		this.message = message;
		this.changeType = changeType;
	}
}
