/*
 * Turns a change to a logical model into an AuditEventContext for auditing, following the same
 * scheme as the domain translator but over LogicalModel objects and with a single path.
 * prepareContext builds the change items from the stored old and new models. That step sets
 * objectId and may switch changeType to RENAME before both are copied into the context.
 */
package com.mivirel.reporting.event.audit.build.translator.domains;

import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;
import com.mivirel.reporting.event.audit.build.translator.AuditTranslator;

import java.util.ArrayList;
import java.util.List;

public class DomainLogicalTableAuditTranslator extends AuditTranslator {

	/**
	 * Key of the single item recorded for DELETE or COPY.
	 */
	private static final String DOMAIN = "domain_logical table";
	private static final String DOMAIN_NAME = "name";
	private static final String DOMAIN_DESC = "description";
	
	private LogicalModel oldData;
	private LogicalModel newData;
	private Long objectId;

	/**
	 * Order matters: the object id and change type are read only after getDomainChanges has had
	 * its chance to set them, and for other change types objectId stays null.
	 */
	@Override
	public EventContext prepareContext() {
		AuditEventContext context = new AuditEventContext();
		context.setChanges(getDomainChanges(changeType, oldData, newData));
		context.setActionType(action);
		context.setActor(actor);
		context.setMessage(message);
		context.setChangeType(changeType);
		context.setObjectId(objectId);
		return context;
	}

	public DomainLogicalTableAuditTranslator(AuditActionType action, String message, AuditChangeType changeType, LogicalModel oldData, LogicalModel newData) {
		this.oldData = oldData;
		this.newData = newData;
		this.action = action;
		this.message = message;
		this.changeType = changeType;
	}
	
	/**
	 * DELETE and COPY need a non-null oldData and record its default-locale name as the new value
	 * under "domain_logical table". INSERT needs newData and UPDATE needs both; any other change
	 * type returns an empty list.
	 */
	private List<AuditEventContextChangeItem> getDomainChanges(AuditChangeType changeType, LogicalModel oldData, LogicalModel newData) {
		List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
		if (changeType.equals(AuditChangeType.DELETE) || changeType.equals(AuditChangeType.COPY)) {
			AuditEventContextChangeItem changeItem = new AuditEventContextChangeItem();
			changeItem.setKey(DOMAIN);
			this.objectId = oldData.getId();
			changeItem.setNewValue(oldData.getName().getDefaultLocaleString());
			changes.add(changeItem);
		} else if (changeType.equals(AuditChangeType.INSERT)) {
			return getDomainNew(newData);
		} else if (changeType.equals(AuditChangeType.UPDATE)) {
			return getDomainUpdate(oldData, newData);
		}
		return changes;
	}

	private List<AuditEventContextChangeItem> getDomainNew(LogicalModel newDomain) {
		this.objectId = newDomain.getId();
		List<AuditEventContextChangeItem> insertChanges = new ArrayList<AuditEventContextChangeItem>();
		AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
		nameChange.setKey(DOMAIN_NAME);
        nameChange.setNewValue(newDomain.getName().getDefaultLocaleString());
        insertChanges.add(nameChange);
		return insertChanges;
	}

	/**
	 * A changed name sets changeType to RENAME and adds a name item; a changed description adds a
	 * description item. For example, a kept name and a description changed from "x" to "y" yield
	 * one description item and leave UPDATE in place.
	 */
	private List<AuditEventContextChangeItem> getDomainUpdate(LogicalModel oldDomain, LogicalModel newDomain) {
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

}
