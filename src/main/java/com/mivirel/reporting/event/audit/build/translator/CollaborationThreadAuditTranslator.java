/*
 * Builds an audit event context for creating, updating or deleting a collaboration thread, with
 * change items for the thread's default-locale name and description. prepareContext hands the
 * stored threads to getCollThreadChanges, which picks a branch by change type. Each branch also
 * records a thread id in objectId as a side effect. Because of that, the change list must be built
 * before setObjectId is called, or the context would carry a null id.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.collaboration.entity.CollaborationThread;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CollaborationThreadAuditTranslator extends AuditTranslator{
	
	
	private CollaborationThread oldThread;
	private CollaborationThread newThread;
	/**
	 * Filled in while the change list is built: from the old thread on delete and update, and from
	 * the new thread on create. It stays null for any other change type.
	 */
	private Long objectId;
	
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";

	@Override
	public EventContext prepareContext() {
		AuditEventContext actx = new AuditEventContext();
		// The argument order here is new thread first, then old, matching the helper's signature.
		actx.setChanges(getCollThreadChanges(this.changeType, newThread , oldThread));
		actx.setActionType(this.action);
		actx.setActor(this.actor);
		actx.setMessage(this.message);
		actx.setChangeType(this.changeType);
		actx.setObjectId(this.objectId);
		return actx;
	}
	
	private List<AuditEventContextChangeItem> getCollThreadChanges(AuditChangeType changeType, CollaborationThread newThread, CollaborationThread oldThread) {
		List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
		// A delete records one name item whose new value holds the deleted thread's name; no old
		// value is set.
		if( changeType.equals(AuditChangeType.DELETE)){
			AuditEventContextChangeItem changeItem = new AuditEventContextChangeItem(); 
			changeItem.setKey(NAME);
			objectId=oldThread.getId();
			changeItem.setNewValue(oldThread.getDefaultLocaleName());
			changes.add(changeItem);
		}else if(changeType.equals(AuditChangeType.CREATE)){
			return getCollThreadChange(newThread);
		}else if(changeType.equals(AuditChangeType.UPDATE)){
			return getUpdatedCollThreadChanges( newThread, oldThread);
		}
		return changes;
	}
	
	

	private List<AuditEventContextChangeItem> getUpdatedCollThreadChanges(CollaborationThread newThread,CollaborationThread oldThread) {
		this.objectId=oldThread.getId();
		List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
		// The old thread's name must be non-null, since equals is called on it.
		if(!oldThread.getDefaultLocaleName().equals(newThread.getDefaultLocaleName())){
		AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem(); 
		nameChange.setKey(NAME);
		nameChange.setNewValue(newThread.getDefaultLocaleName());
		nameChange.setOldValue(oldThread.getDefaultLocaleName());
		changes.add(nameChange);
		}
		// A description is reported only when the new one is non-null and differs. Clearing a
		// description to null produces no item, while going from null to text does.
		if(newThread.getDefaultLocaleDescription()!=null && !newThread.getDefaultLocaleDescription().equals(oldThread.getDefaultLocaleDescription())){
			AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem(); 
			descriptionChange.setKey(DESCRIPTION);
			descriptionChange.setNewValue(newThread.getDefaultLocaleDescription());
			descriptionChange.setOldValue(oldThread.getDefaultLocaleDescription());
			changes.add(descriptionChange);	
		}
		return changes;
	}
	
	private List<AuditEventContextChangeItem> getCollThreadChange(CollaborationThread newThread ) {
		this.objectId=newThread.getId();
		List<AuditEventContextChangeItem> insertChanges = new ArrayList<AuditEventContextChangeItem>();
		AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem(); 
		nameChange.setKey(NAME);
		nameChange.setNewValue(newThread.getDefaultLocaleName());
		insertChanges.add(nameChange);
		String defaultLocaleDescription = newThread.getDefaultLocaleDescription();
		// isNotEmpty skips both null and an empty string, so a created thread without a
		// description gets only the name item.
		if(StringUtils.isNotEmpty(defaultLocaleDescription)){
			AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem();
			descriptionChange.setKey(DESCRIPTION);
			descriptionChange.setNewValue(defaultLocaleDescription);
			insertChanges.add(descriptionChange);
		}
		return insertChanges;
	}

	public CollaborationThreadAuditTranslator(AuditActionType action, String message,
			AuditChangeType changeType, CollaborationThread newThread ,CollaborationThread oldThread) {
		this.newThread=newThread;
		this.oldThread=oldThread;
		this.action=action;
		this.message=message;
		this.changeType=changeType;
	}

}
