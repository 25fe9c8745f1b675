/*
 * Turns a change to a domain, or to a domain's physical model, into an AuditEventContext holding a
 * list of key, old-value and new-value change items. The constructor used fixes the path: the
 * Domain pair constructor sets isDomainPyshicalModel false and builds items from the two Domain
 * objects. The AuditModel constructor sets it true and reads names and data-source ids from the
 * model instead. Building the items can overwrite objectId and changeType, and prepareContext then
 * copies both into the context.
 */
package com.mivirel.reporting.event.audit.build.translator.domains;

import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;
import com.mivirel.reporting.event.audit.build.translator.AuditTranslator;

import java.util.ArrayList;
import java.util.List;

public class DomainAuditTranslator extends AuditTranslator {

	/**
	 * Keys written into change items; DOMAIN_PM is also joined with DOMAIN_NAME to form the insert
	 * key "domain_physical_model name".
	 */
	private static final String DOMAIN = "domain";
	private static final String DOMAIN_PM = "domain_physical_model";
	private static final String DOMAIN_NAME = "name";
	private static final String DOMAIN_DESC = "description";
	private static final String DOMAIN_PM_SQL="sql data source id";
	
	private Domain oldDomain;
	private Domain newDomain;
	private Long objectId;
	private boolean isDomainPyshicalModel;
	private AuditModel auditModel;

	/**
	 * Change items are built first because that step may set objectId and switch UPDATE to RENAME,
	 * and the later setters carry those values into the context. actor is inherited state that
	 * neither constructor sets.
	 */
	@Override
	public EventContext prepareContext() {
		AuditEventContext context = new AuditEventContext();
		if (!isDomainPyshicalModel) {
			context.setChanges(getDomainChanges(changeType, oldDomain, newDomain));
		} else {
			context.setChanges(getChanges());
		}
		context.setActionType(action);
		context.setActor(actor);
		context.setMessage(message);
		context.setChangeType(changeType);
		context.setObjectId(objectId);
		return context;
	}

	/**
	 * On the Domain path, objectId starts null and is filled from a domain while the changes are
	 * built; for a change type other than DELETE, COPY, INSERT or UPDATE it stays null.
	 */
	public DomainAuditTranslator(AuditActionType action, String message, AuditChangeType changeType, Domain oldDomain, Domain newDomain) {
		this.oldDomain = oldDomain;
		this.newDomain = newDomain;
		this.action = action;
		this.message = message;
		this.changeType = changeType;
		isDomainPyshicalModel = false;
	}

	/**
	 * On the physical-model path, objectId is used as given and is never derived from auditModel;
	 * a null auditModel yields an empty change list.
	 */
	public DomainAuditTranslator(AuditActionType action, String message, AuditChangeType changeType, Long objectId, AuditModel auditModel) {
		this.auditModel = auditModel;
		this.action = action;
		this.message = message;
		this.objectId = objectId;
		this.changeType = changeType;
		isDomainPyshicalModel = true;
	}

	/**
	 * DELETE and COPY record one item under "domain" with the old domain's name as the new value
	 * and take the id from oldDomain, so oldDomain must be non-null. INSERT and UPDATE delegate,
	 * and any other type gives an empty list. A null changeType throws NullPointerException at the
	 * first equals.
	 */
	private List<AuditEventContextChangeItem> getDomainChanges(AuditChangeType changeType, Domain oldDomain, Domain newDomain) {
		List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
		if (changeType.equals(AuditChangeType.DELETE) || changeType.equals(AuditChangeType.COPY)) {
			AuditEventContextChangeItem changeItem = new AuditEventContextChangeItem();
			changeItem.setKey(DOMAIN);
			this.objectId = oldDomain.getId();
			changeItem.setNewValue(oldDomain.getName().getDefaultLocaleString());
			changes.add(changeItem);
		} else if (changeType.equals(AuditChangeType.INSERT)) {
			return getDomainNew(newDomain);
		} else if (changeType.equals(AuditChangeType.UPDATE)) {
			return getDomainUpdate(oldDomain, newDomain);
		}
		return changes;
	}

	private List<AuditEventContextChangeItem> getChanges() {
		List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
		if (auditModel == null) {
			return changes;
		}
		// DELETE puts the old name in the old value, while COPY puts it in the new value.
		if (changeType.equals(AuditChangeType.DELETE)) {
			AuditEventContextChangeItem changeItem = new AuditEventContextChangeItem();
			changeItem.setKey(DOMAIN_PM);
			changeItem.setOldValue(auditModel.getOldName());
			changes.add(changeItem);
		} else if (changeType.equals(AuditChangeType.COPY)) {
			AuditEventContextChangeItem changeItem = new AuditEventContextChangeItem();
			changeItem.setKey(DOMAIN_PM);
			changeItem.setNewValue(auditModel.getOldName());
			changes.add(changeItem);
		} else if (changeType.equals(AuditChangeType.INSERT)) {
			return getChangeNew();
		} else if (changeType.equals(AuditChangeType.UPDATE)) {
			return getChangeUpdate();
		}
		return changes;
	}	
	
	private List<AuditEventContextChangeItem> getDomainNew(Domain newDomain) {
		this.objectId = newDomain.getId();
		List<AuditEventContextChangeItem> insertChanges = new ArrayList<AuditEventContextChangeItem>();
		AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
		nameChange.setKey(DOMAIN_NAME);
        nameChange.setNewValue(newDomain.getName().getDefaultLocaleString());
        insertChanges.add(nameChange);
		return insertChanges;
	}

	/**
	 * Names and descriptions are compared with their own equals, and the items hold their
	 * default-locale strings. A name difference switches this translator's changeType to RENAME
	 * even when the description also changed; a description-only difference keeps UPDATE, and no
	 * difference gives an empty list.
	 */
	private List<AuditEventContextChangeItem> getDomainUpdate(Domain oldDomain, Domain newDomain) {
		this.objectId = newDomain.getId();
		List<AuditEventContextChangeItem> updateChanges = new ArrayList<AuditEventContextChangeItem>();
		if (!oldDomain.getName().equals(newDomain.getName())) {
			this.changeType = AuditChangeType.RENAME;
			AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
			nameChange.setKey(DOMAIN_NAME);
			nameChange.setOldValue(oldDomain.getName().getDefaultLocaleString());
			nameChange.setNewValue(newDomain.getName().getDefaultLocaleString());
			updateChanges.add(nameChange);
		}
		if (!oldDomain.getDescription().equals(newDomain.getDescription())) {
			AuditEventContextChangeItem descChange = new AuditEventContextChangeItem();
			descChange.setKey(DOMAIN_DESC);
			descChange.setOldValue(oldDomain.getDescription().getDefaultLocaleString());
			descChange.setNewValue(newDomain.getDescription().getDefaultLocaleString());
			updateChanges.add(descChange);
		}
		return updateChanges;
	}

	private List<AuditEventContextChangeItem> getChangeNew() {
		List<AuditEventContextChangeItem> insertChanges = new ArrayList<AuditEventContextChangeItem>();
		AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
		// Two items are always added; a null new data-source id is written as "-1" through the
		// model's default.
		nameChange.setKey(DOMAIN_PM+" "+DOMAIN_NAME);
        nameChange.setNewValue(auditModel.getNewName());
        insertChanges.add(nameChange);
        
        AuditEventContextChangeItem sqldataChange = new AuditEventContextChangeItem();
        sqldataChange.setKey(DOMAIN_PM_SQL);
        sqldataChange.setNewValue(""+auditModel.getNewDataSourceId());
        insertChanges.add(sqldataChange);
		return insertChanges;
	}

	private List<AuditEventContextChangeItem> getChangeUpdate() {
		List<AuditEventContextChangeItem> updateChanges = new ArrayList<AuditEventContextChangeItem>();
		// Compares the defaulted getters, so a null name and "" count as equal. Old name "a" and
		// new name "b" give one domain_physical_model item and set changeType to RENAME; an id
		// change from 3 to 7 adds a "sql data source id" item holding "3" and "7".
		if (!auditModel.getOldName().equals(auditModel.getNewName())) {
			this.changeType = AuditChangeType.RENAME;
			AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
			nameChange.setKey(DOMAIN_PM);
			nameChange.setOldValue(auditModel.getOldName());
			nameChange.setNewValue(auditModel.getNewName());
			updateChanges.add(nameChange);
		}
		if (!auditModel.getOldDataSourceId().equals(auditModel.getNewDataSourceId())) {
			AuditEventContextChangeItem sqldataChange = new AuditEventContextChangeItem();
            sqldataChange.setKey(DOMAIN_PM_SQL);
            sqldataChange.setOldValue(""+auditModel.getOldDataSourceId());
            sqldataChange.setNewValue(""+auditModel.getNewDataSourceId());
            updateChanges.add(sqldataChange);
		}
		return updateChanges;
	}

}
