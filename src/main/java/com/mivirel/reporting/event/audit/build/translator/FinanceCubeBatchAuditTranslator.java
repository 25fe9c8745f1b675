/*
 * Turns a finance cube batch save into an audit event context holding a list of field-level change
 * items. prepareContext first builds the change list, and building it records the batch id in
 * objectId; only then does it copy that id and the inherited action, actor, message and change
 * type into the context. An insert lists every tracked field with new values only. An update lists
 * only the fields whose old and new values differ. Any other change type yields an empty list and
 * a null object id.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.cpm.entity.FinanceCubeBatch;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FinanceCubeBatchAuditTranslator extends AuditTranslator {

	/**
	 * These are the keys written into change items, as the audit record shows them; BATCHFILES is
	 * also the property name the batch file map is read from.
	 */
	static final String NAME = "cube name";
	static final String DESCRIPTION = "description";
	static final String CLEARTABLES = "clear dimensions";
	static final String BATCHFILES = "batchFiles";
	static final String STATUS = "status";
	static final String BATCHLOAD = "batch load name";
	
	/**
	 * Set by the constructor; inserts read only newBatch, while updates read both batches.
	 */
	FinanceCubeBatch newBatch;
	FinanceCubeBatch oldBatch;
	/**
	 * Stays null until getnewBatch or getUpdatedBatchChanges runs, and stays null for any other
	 * change type.
	 */
	Long objectId;
	
	public FinanceCubeBatchAuditTranslator(FinanceCubeBatch newBatch, FinanceCubeBatch oldBatch, AuditActionType action, String message, AuditChangeType changeType) {
		this.newBatch = newBatch;
		this.oldBatch = oldBatch;
		this.action = action;
		this.message = message;
		this.changeType = changeType;
	}
	
	@Override
	public EventContext prepareContext() {
		AuditEventContext context = new AuditEventContext();
		// Must run before setObjectId below, because building the changes is what assigns
		// objectId.
		context.setChanges(getBatchChanges(changeType, newBatch, oldBatch));
		context.setActionType(action);
		context.setActor(actor);
		context.setMessage(message);
		context.setChangeType(changeType);
		context.setObjectId(objectId);
		return context;
	}
	
	/**
	 * Dispatches on the change type; types other than INSERT and UPDATE fall through to the empty
	 * list created first.
	 */
	private List<AuditEventContextChangeItem> getBatchChanges(AuditChangeType changeType, FinanceCubeBatch newBatch, FinanceCubeBatch oldBatch) {

		List<AuditEventContextChangeItem> contextChangesList = new ArrayList<AuditEventContextChangeItem>();

		if (changeType.equals(AuditChangeType.INSERT)) {
			contextChangesList = getnewBatch(newBatch);

		} else if (changeType.equals(AuditChangeType.UPDATE)) {
			contextChangesList = getUpdatedBatchChanges(newBatch, oldBatch);
		}

		return contextChangesList;

	}
	
	/**
	 * Insert case: records the new batch id and emits name, description, clear flag and status
	 * with no old values, then one item per batch file entry. A null clear flag is written as "0".
	 * The BATCHFILES property must hold a map. Each non-null dimension name becomes its own item
	 * key with the file name as the new value, so {Region=r.csv} adds key Region with new value
	 * r.csv, in the map's iteration order.
	 */
	private List<AuditEventContextChangeItem> getnewBatch(FinanceCubeBatch newBatch){
		
		objectId = newBatch.getId();
		
		List<AuditEventContextChangeItem> insertChanges = new ArrayList<>();
		
		AuditEventContextChangeItem contextChangeItem = new AuditEventContextChangeItem();
		contextChangeItem.setKey(NAME);
		contextChangeItem.setNewValue(newBatch.getName().getDefaultLocaleString());
		insertChanges.add(contextChangeItem);
		
		contextChangeItem = new AuditEventContextChangeItem();
		contextChangeItem.setKey(DESCRIPTION);
		contextChangeItem.setNewValue(newBatch.getDescription().getDefaultLocaleString());
		insertChanges.add(contextChangeItem);
		
		contextChangeItem = new AuditEventContextChangeItem();
		contextChangeItem.setKey(CLEARTABLES);
		contextChangeItem.setNewValue(newBatch.getClearBatch() == null ? "0" : String.valueOf(newBatch.getClearBatch()));
		insertChanges.add(contextChangeItem);

		contextChangeItem = new AuditEventContextChangeItem();
		contextChangeItem.setKey(STATUS);
		contextChangeItem.setNewValue(newBatch.getStatus());
		insertChanges.add(contextChangeItem);
		
		Map<String,String> batchFilesMap = (Map<String, String>) newBatch.getProperty(BATCHFILES);

		batchFilesMap.keySet().stream().forEach((dimensionName) -> {
			if (dimensionName != null) {
				AuditEventContextChangeItem changedItem = new AuditEventContextChangeItem();
				changedItem.setKey(dimensionName);
				String fileName = ((Map<String,String>)newBatch.getProperty(BATCHFILES)).get(dimensionName);
				changedItem.setNewValue(fileName);
				insertChanges.add(changedItem);
			}
		});
		
		return insertChanges;
	}
	
	/**
	 * Update case: takes objectId from the old batch and adds an item only for a field that
	 * changed. Name and description are compared through their default-locale strings, with the
	 * old batch's value as the receiver of equals.
	 */
	private List<AuditEventContextChangeItem> getUpdatedBatchChanges(
			FinanceCubeBatch newBatch, FinanceCubeBatch oldBatch) {

		objectId = oldBatch.getId();
		List<AuditEventContextChangeItem> updatedChanges = new ArrayList<>();

		if (!oldBatch.getDefaultLocaleName().equals(newBatch.getDefaultLocaleName())) {
			AuditEventContextChangeItem contextChangeItem = new AuditEventContextChangeItem();
			contextChangeItem.setKey(NAME);
			contextChangeItem.setOldValue(oldBatch.getDefaultLocaleName());
			contextChangeItem.setNewValue(newBatch.getDefaultLocaleName());
			updatedChanges.add(contextChangeItem);
		}
		
		if (!oldBatch.getDefaultLocaleDescription().equals(newBatch.getDefaultLocaleDescription())) {
			AuditEventContextChangeItem contextChangeItem = new AuditEventContextChangeItem();
			contextChangeItem.setKey(DESCRIPTION);
			contextChangeItem.setOldValue(oldBatch.getDefaultLocaleDescription());
			contextChangeItem.setNewValue(newBatch.getDefaultLocaleDescription());
			updatedChanges.add(contextChangeItem);
		}
		// A null old clear flag always produces an item, even when the new one is also null, in
		// which case both sides read "0"; otherwise an item appears only when the values differ.
		if (oldBatch.getClearBatch() == null || (!oldBatch.getClearBatch().equals(newBatch.getClearBatch()))) {
			AuditEventContextChangeItem contextChangeItem = new AuditEventContextChangeItem();
			contextChangeItem.setKey(CLEARTABLES);
			contextChangeItem.setOldValue(oldBatch.getClearBatch() == null ? "0" :  String.valueOf(oldBatch.getClearBatch()));
			contextChangeItem.setNewValue(newBatch.getClearBatch() == null ? "0" : String.valueOf(newBatch.getClearBatch()));
			updatedChanges.add(contextChangeItem);
		}
		
		// Status follows the same rule as the clear flag, but a null side is shown as an empty
		// string rather than "0".
		if (oldBatch.getStatus() == null || (!oldBatch.getStatus().equals(newBatch.getStatus()))) {
			AuditEventContextChangeItem contextChangeItem = new AuditEventContextChangeItem();
			contextChangeItem.setKey(STATUS);
			contextChangeItem.setOldValue(oldBatch.getStatus() == null ? "" : oldBatch.getStatus());
			contextChangeItem.setNewValue(newBatch.getStatus() == null ? "" : newBatch.getStatus());
			updatedChanges.add(contextChangeItem);
		}
		
		Map<String,String> newBatchFiles = (Map<String, String>) newBatch.getProperty(BATCHFILES);
		Map<String,String> oldBatchFiles = (Map<String, String>) oldBatch.getProperty(BATCHFILES);
		
		// Files are compared only when both maps exist and differ. Each old entry whose file
		// differs from the new map, and each new entry whose key is not in the old map, is logged
		// under BATCHLOAD. For example, old {A=f1, B=f2} and new {A=f3, C=f4} give three items: f1
		// to f3, f2 to null and null to f4.
		if(newBatchFiles != null && oldBatchFiles != null) {
		if (!newBatchFiles.equals(oldBatchFiles)) {
					oldBatchFiles.entrySet().stream().forEach((oldEntry) -> {
				
				if (!oldEntry.getValue().equals(newBatchFiles.get(oldEntry.getKey()))) {
					AuditEventContextChangeItem contextChangeItem = new AuditEventContextChangeItem();
					contextChangeItem.setKey(BATCHLOAD);
					contextChangeItem.setOldValue(oldEntry.getValue());
					contextChangeItem.setNewValue(newBatchFiles.get(oldEntry.getKey()));
					updatedChanges.add(contextChangeItem);
				}
			});
			newBatchFiles.entrySet().stream().forEach((newEntry) -> {
				if (!oldBatchFiles.containsKey(newEntry.getKey())) {
					AuditEventContextChangeItem contextChangeItem = new AuditEventContextChangeItem();
					contextChangeItem.setKey(BATCHLOAD);
					contextChangeItem.setNewValue(newEntry.getValue());
					updatedChanges.add(contextChangeItem);
				}
			});

		}}
		
		return updatedChanges;
	}
}
