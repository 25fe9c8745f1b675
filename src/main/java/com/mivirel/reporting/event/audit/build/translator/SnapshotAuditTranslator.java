/*
 * Builds an audit event context for a snapshot being created, updated or deleted, recording name
 * and description as key items with new values and, on update, old values. prepareContext chooses
 * the comparison by change type, and that step also assigns objectId from the snapshot involved
 * before the id is copied into the context.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.collaboration.entity.Snapshot;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SnapshotAuditTranslator extends AuditTranslator {
    private Snapshot oldSnapshot;
    private Snapshot newSnapshot;
    private Long objectId;    
    
    private static final String NAME = "name";    
    private static final String DESCRIPTION = "description";
    
    @Override
    public EventContext prepareContext() {
        AuditEventContext context = new AuditEventContext();
        context.setChanges(getSnapshotChanges(this.changeType, this.newSnapshot, this.oldSnapshot));
        context.setActionType(action);
        context.setActor(this.actor);
        context.setMessage(this.message);
        context.setChangeType(this.changeType);
        context.setObjectId(objectId);
        return context;
    }
    
    /**
     * DELETE records only the old snapshot's name, and it is stored as the new value. CREATE and
     * UPDATE delegate to helpers, and any other change type returns an empty list with objectId
     * left unassigned.
     */
    private List<AuditEventContextChangeItem> getSnapshotChanges(AuditChangeType changeType, Snapshot newSnapshot, Snapshot oldSnapshot) {
    	List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
    	if (changeType.equals(AuditChangeType.DELETE)) {
    		AuditEventContextChangeItem changeItem = new AuditEventContextChangeItem();
    		changeItem.setKey(NAME);
    		// On delete only the old snapshot is read, so the new snapshot may be null here.
    		this.objectId = oldSnapshot.getId();
    		changeItem.setNewValue(oldSnapshot.getDefaultLocaleName());
    		changes.add(changeItem);
    	} else if (changeType.equals(AuditChangeType.CREATE)) {
    		return getSnapshotChange(newSnapshot);
    	} else if (changeType.equals(AuditChangeType.UPDATE)) {
    		return getUpdatedSnapshotChanges(newSnapshot, oldSnapshot);
    	}
    	return changes;
    }
    
    /**
     * Both snapshots must be non-null, and the old name must be non-null for the equals call; for
     * example, a rename from "Q1" to "Q1 final" yields one name item carrying both values.
     */
    private List<AuditEventContextChangeItem> getUpdatedSnapshotChanges(Snapshot newSnapshot, Snapshot oldSnapshot) {
    	this.objectId = oldSnapshot.getId();
    	List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
    	if (!oldSnapshot.getDefaultLocaleName().equals(newSnapshot.getDefaultLocaleName())) {
			AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
			nameChange.setKey(NAME);
			nameChange.setNewValue(newSnapshot.getDefaultLocaleName());
			nameChange.setOldValue(oldSnapshot.getDefaultLocaleName());
			changes.add(nameChange);
		}	
		// A change is recorded only when the new description is non-null and differs from the old
		// one, so clearing a description to null records nothing.
		if (newSnapshot.getDefaultLocaleDescription() != null && !newSnapshot.getDefaultLocaleDescription().equals(oldSnapshot.getDefaultLocaleDescription())) {
			AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem();
			descriptionChange.setKey(DESCRIPTION);
			descriptionChange.setNewValue(newSnapshot.getDefaultLocaleDescription());
			descriptionChange.setOldValue(oldSnapshot.getDefaultLocaleDescription());
			changes.add(descriptionChange);
		}
		return changes;
    }
    
    /**
     * The name item is always added, even if it is null, and it carries no old value, since a
     * created snapshot has no previous state.
     */
    private List<AuditEventContextChangeItem> getSnapshotChange(Snapshot newSnapshot) {
    	this.objectId = newSnapshot.getId();
    	List<AuditEventContextChangeItem> insertChanges = new ArrayList<AuditEventContextChangeItem>();
    	AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
    	
		nameChange.setKey(NAME);
		nameChange.setNewValue(newSnapshot.getDefaultLocaleName());
		insertChanges.add(nameChange);
		String defaultLocaleDescription = newSnapshot.getDefaultLocaleDescription();
		// isNotEmpty skips null and "" but keeps whitespace-only descriptions, unlike the blank
		// checks in the schedule translator.
		if (StringUtils.isNotEmpty(defaultLocaleDescription)) {
			AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem();
			descriptionChange.setKey(DESCRIPTION);
			descriptionChange.setNewValue(defaultLocaleDescription);
			insertChanges.add(descriptionChange);
		}
		return insertChanges;
    }
    
    /**
     * As with the schedule translator, the actor is not set here; oldSnapshot is read only for
     * DELETE and UPDATE, and newSnapshot only for CREATE and UPDATE.
     */
    public SnapshotAuditTranslator(AuditActionType action,String message,AuditChangeType changeType, Snapshot newSnapshot, Snapshot oldSnapshot) {
       this.newSnapshot = newSnapshot;
       this.oldSnapshot = oldSnapshot;
        this.action = action;
        this.message = message ;
        this.changeType = changeType;
    }
}
