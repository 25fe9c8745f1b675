/*
 * Converts a security group insert or update into an audit event context with per-field change
 * items for name and description. prepareContext builds the changes first because that step sets
 * objectId, then copies it along with the inherited action, actor, message and change type. Any
 * other change type gives an empty list and leaves objectId null.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;

public class GroupAuditTranslator extends AuditTranslator {
	
	/**
	 * Change item keys as they appear in the audit record.
	 */
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	
	private Group oldGroup;
	private Group newGroup;
	/**
	 * Set by getNewGroup from the new group or by getUpdatedGroupChanges from the old group; stays
	 * null otherwise.
	 */
	private Long objectId;

	public GroupAuditTranslator(AuditActionType action, String message, AuditChangeType changeType, Group oldGroup, Group newGroup) {
		this.action = action;
		this.message = message;
		this.changeType = changeType;
		this.oldGroup = oldGroup;
		this.newGroup = newGroup;
	}
	
	@Override
	public EventContext prepareContext() {
		AuditEventContext context = new AuditEventContext();
		context.setChanges(getGroupChanges(changeType,oldGroup,newGroup));
		context.setActionType(action);
		context.setActor(actor);
		context.setMessage(message);
		context.setChangeType(changeType);
		context.setObjectId(objectId);
		return context;
	}
	
	private List<AuditEventContextChangeItem> getGroupChanges(AuditChangeType changeType, Group oldGroup, Group newGroup) {
		
		List<AuditEventContextChangeItem> changes = new ArrayList<>();
		
		if(changeType.equals(AuditChangeType.INSERT)) {
			return getNewGroup(newGroup);
		}else if(changeType.equals(AuditChangeType.UPDATE)) {
			return getUpdatedGroupChanges(oldGroup,newGroup);
		}
		
		return changes;
	}
	
	/**
	 * Insert case: both fields are listed with new values only, even when a value is null.
	 */
	private List<AuditEventContextChangeItem> getNewGroup(Group newGroup){
		
		objectId = newGroup.getId();
		
		List<AuditEventContextChangeItem> insertChanges = new ArrayList<>();
		
		AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
		nameChange.setKey(NAME);
		nameChange.setNewValue(newGroup.getName());
		insertChanges.add(nameChange);
		
		AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem();
		descriptionChange.setKey(DESCRIPTION);
		descriptionChange.setNewValue(newGroup.getDescription());
		insertChanges.add(descriptionChange);
		
		return insertChanges;
	}
	
	/**
	 * Update case: each item carries both old and new values and is added only when the value
	 * changed. The old group's name and description are the receivers of equals, so they must be
	 * non-null; a new null value counts as a change.
	 */
	private List<AuditEventContextChangeItem> getUpdatedGroupChanges(Group oldGroup, Group newGroup){
		
		objectId = oldGroup.getId();
		
		List<AuditEventContextChangeItem> changes = new ArrayList<>();
		
		if(!oldGroup.getName().equals(newGroup.getName())) {
			AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
			nameChange.setKey(NAME);
			nameChange.setNewValue(newGroup.getName());
			nameChange.setOldValue(oldGroup.getName());
			changes.add(nameChange);
		}
		
		if(!oldGroup.getDescription().equals(newGroup.getDescription())) {
			AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem();
			descriptionChange.setKey(DESCRIPTION);
			descriptionChange.setNewValue(newGroup.getDescription());
			descriptionChange.setOldValue(oldGroup.getDescription());
			changes.add(descriptionChange);
		}
		return changes;
	}

}
