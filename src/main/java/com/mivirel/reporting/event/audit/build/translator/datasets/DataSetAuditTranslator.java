/*
 * Builds the audit context for data set changes from one of two inputs, chosen by constructor. One
 * input is an AuditModel holding old and new names, data source ids and permissions. The other is
 * a map of old and new logical table lists. prepareContext calls getChanges before it reads
 * changeType, because an update that renames the data set replaces changeType with RENAME during
 * that call. A non-empty map takes precedence, and with neither input the context carries no
 * change items.
 */
package com.mivirel.reporting.event.audit.build.translator.datasets;

import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;
import com.mivirel.reporting.event.audit.build.translator.AuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.domains.AuditModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSetAuditTranslator extends AuditTranslator {

	private static final Logger logger = LoggerFactory.getLogger(DataSetAuditTranslator.class);
	private static final String DOMAIN = "dataset";
	private static final String DOMAIN_PM = "dataset";
	private static final String DOMAIN_NAME = "name";
	private static final String DOMAIN_DESC = "description";
	private static final String DOMAIN_PERM = "permissions";
	private static final String DOMAIN_PM_SQL = "dataset id";
	/**
	 * Given directly by the constructor, and no change builder in this class modifies it.
	 */
	private Long objectId;
	/**
	 * Set only by the first constructor, so it is null when the map constructor is used.
	 */
	private AuditModel auditModel;
	/**
	 * Set only by the second constructor. Its OLD_TABLES and NEW_TABLES keys are read as lists of
	 * LogicalTable.
	 */
	private Map<String, Object> audits;

	@Override
	public EventContext prepareContext() {
		AuditEventContext context = new AuditEventContext();
		// This must come before setChangeType, because getChangeUpdate may replace changeType with
		// RENAME and the context should carry that value.
		context.setChanges(getChanges());
		context.setActionType(action);
		context.setActor(actor);
		context.setMessage(message);
		context.setChangeType(changeType);
		context.setObjectId(objectId);
		return context;
	}

	public DataSetAuditTranslator(AuditActionType action, String message, AuditChangeType changeType, Long objectId,
			AuditModel auditModel) {
		this.auditModel = auditModel;
		this.action = action;
		this.message = message;
		this.objectId = objectId;
		this.changeType = changeType;
	}	
	
	public DataSetAuditTranslator(AuditActionType action, String message, AuditChangeType changeType, Long objectId,
			Map<String, Object> audits) {
		this.audits = audits;
		this.action = action;
		this.message = message;
		this.objectId = objectId;
		this.changeType = changeType;
	}
	
	private List<AuditEventContextChangeItem> getChanges() {
		List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
		// A non-empty map skips the model path entirely. A null or empty map falls through to the
		// model checks.
		if(audits != null && audits.size()  > 0) {
			 return getAudits();
		}
		if (auditModel == null) {
			return changes;
		}
		// A delete stores the old name as the old value. A copy stores the same old name as the
		// new value. Both use the key dataset.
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

	private List<AuditEventContextChangeItem> getChangeNew() {
		List<AuditEventContextChangeItem> insertChanges = new ArrayList<AuditEventContextChangeItem>();
		if (auditModel.getNewName() != null) {
			AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
			nameChange.setKey(DOMAIN +" " +DOMAIN_NAME);
			nameChange.setNewValue(auditModel.getNewName());
			insertChanges.add(nameChange);
		}
		// The value -1 marks an id to leave out, so each of the three ids is listed only when it
		// is not -1. Concatenating with an empty string turns id 42 into "42".
		if (auditModel.getNewDataSourceId().longValue() != -1L) {
			AuditEventContextChangeItem sqldataChange = new AuditEventContextChangeItem();
			sqldataChange.setKey(DOMAIN_PM_SQL);
			sqldataChange.setNewValue(""+auditModel.getNewDataSourceId());
			insertChanges.add(sqldataChange);
		}
		if (auditModel.getUserId().longValue() != -1L) {
			AuditEventContextChangeItem userIdChange = new AuditEventContextChangeItem();
			userIdChange.setKey("user id");
			userIdChange.setNewValue(""+auditModel.getUserId());
			insertChanges.add(userIdChange);
		}
		if (auditModel.getTentantId().longValue() != -1L) {
			AuditEventContextChangeItem tenantIdChange = new AuditEventContextChangeItem();
			tenantIdChange.setKey("tenant id");
			tenantIdChange.setNewValue(""+auditModel.getTentantId());
			insertChanges.add(tenantIdChange);
		}
		return insertChanges;
	}

	private List<AuditEventContextChangeItem> getChangeUpdate() {
		List<AuditEventContextChangeItem> updateChanges = new ArrayList<AuditEventContextChangeItem>();
		// A name difference adds an item keyed dataset and switches changeType to RENAME for the
		// whole event, even when other items follow.
		if (!auditModel.getOldName().equals(auditModel.getNewName())) {
			changeType = AuditChangeType.RENAME;
			AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
			nameChange.setKey(DOMAIN);
			nameChange.setOldValue(auditModel.getOldName());
			nameChange.setNewValue(auditModel.getNewName());
			updateChanges.add(nameChange);
		}
		if (!auditModel.getOldDataSourceId().equals( auditModel.getNewDataSourceId())) {
			AuditEventContextChangeItem sqldataChange = new AuditEventContextChangeItem();
			sqldataChange.setKey(DOMAIN_PM_SQL);
			sqldataChange.setOldValue(""+auditModel.getOldDataSourceId());
			sqldataChange.setNewValue(""+auditModel.getNewDataSourceId());
			updateChanges.add(sqldataChange);
		}
		 // Permissions are recorded whenever present, with no old value and no comparison, so
		 // every update with non-null permissions gets this item.
		 if(auditModel.getPermissions() != null ) {
			AuditEventContextChangeItem permissionsChange = new AuditEventContextChangeItem();
			permissionsChange.setKey(DOMAIN_PERM);
			permissionsChange.setNewValue(auditModel.getPermissions());
			updateChanges.add(permissionsChange);
		}
		return updateChanges;
	}
	
	/**
	 * Flattens each table list into comma-separated strings of physical object ids and
	 * default-locale names, kept in the same order. Example: two old tables with physical ids 3
	 * and 5, named A and B, yield old ids "3,5" and old names "A,B". An absent key, or a list with
	 * no matching tables, leaves that side null. Any exception is logged, and the items collected
	 * so far are returned.
	 */
	private List<AuditEventContextChangeItem> getAudits(){
		List<AuditEventContextChangeItem> addChanges = new ArrayList<>();
		try {
			String oldIds = null; 
			String newIds = null; 
			String oldNames = null; 
			String newNames = null; 
			if (audits.containsKey("OLD_TABLES")) {
				// getPropertyValue returns an ArrayList holding only LogicalTable objects, so this
				// unchecked cast holds. The 7 is the object type it filters on.
				List<LogicalTable> oldValue =  (List<LogicalTable>) getPropertyValue(audits,"OLD_TABLES",7);
				if (!oldValue.isEmpty()) {
					List<String> dataIds = new ArrayList<>();
					List<String> dataNames = new ArrayList<>();
					for (LogicalTable model : oldValue) {
						dataIds.add(""+model.getPhysicalMetaObject().getId());
						dataNames.add(model.getName().getDefaultLocaleString());
					}
					oldIds = String.join(",", dataIds);
					oldNames = String.join(",", dataNames);
				} 
			}
			
			if (audits.containsKey("NEW_TABLES")) {
				List<LogicalTable> newValue =  (List<LogicalTable>) getPropertyValue(audits,"NEW_TABLES",7);
				if(!newValue.isEmpty()) {
					List<String> dataIds = new ArrayList<>();
					List<String> dataNames = new ArrayList<>();
					for (LogicalTable model : newValue) {
						dataIds.add(""+model.getPhysicalMetaObject().getId());
						dataNames.add(model.getName().getDefaultLocaleString());
					}
					newIds = String.join(",", dataIds);
					newNames = String.join(",", dataNames);
				}
			}
			
	        // A single item carries both sides, so a list replacement shows old and new ids
	        // together. When only one key had matching tables, the other value is left unset.
	        if (oldIds != null || newIds != null) {
	        	AuditEventContextChangeItem idsChange = new AuditEventContextChangeItem();
	        	idsChange.setKey("logical ids");
		        if (oldIds != null) {
		        	idsChange.setOldValue(oldIds);
		        }
		        if (newIds != null) {
		        	idsChange.setNewValue(newIds);
		        }
		        addChanges.add(idsChange);	
		    }
			 // Names follow the same rule as ids. Since both come from the same loop, each names
			 // item appears exactly when the ids item does.
			 if (oldNames != null || newNames != null) {
				  	AuditEventContextChangeItem namesChange = new AuditEventContextChangeItem();
				  	namesChange.setKey("logical names");
			        if (oldNames != null) {
			        	namesChange.setOldValue(oldNames);
			        }
			        if (newNames != null) {
			        	namesChange.setNewValue(newNames);
			        }
		        addChanges.add(namesChange);	
		     }
		} catch (Exception e) {
			logger.error("Error while auditing ",e);
		}
		return addChanges;
	}
	
	// Collects the LogicalTable entries stored under the given key whose object type matches objKey
	private Object getPropertyValue(Map<String, Object> propertiesMap,
			String key, int objKey) {
		// Only the entry whose key equals key can match. Non-list values, elements that are not
		// LogicalTable, and tables of another object type are skipped. A missing key yields an
		// empty list, not null.
		List<Object> data = new ArrayList<Object>();
		for (Map.Entry<String, Object> entry : propertiesMap.entrySet()) {
			if (key.equals(entry.getKey())) {
				if (entry.getValue() instanceof List) {
					for (Object rr : (List<?>) entry.getValue()) {
						if (rr instanceof LogicalTable) {
							if (((LogicalTable) rr).getObjType() == objKey) {
								data.add(rr);
							}
						}
					}
				}
			}
		}
		return data;
	}
}
