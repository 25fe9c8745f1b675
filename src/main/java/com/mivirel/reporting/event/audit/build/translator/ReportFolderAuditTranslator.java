/*
 * Turns folder create, update and delete events into audit change items keyed "folder name" and
 * "description". Insert reports the new folder's default-locale name and description. Update emits
 * an item only for fields whose default-locale strings differ. Delete records the old folder's
 * name. Each branch sets objectId while building the changes, and prepareContext reads that field
 * afterwards. Other change types, including RENAME, yield an empty list with no id.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.domain.metaobjects.report.Folder;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;

public class ReportFolderAuditTranslator  extends AuditTranslator {

    static final String NAME ="folder name";
    static final String DESCRIPTION ="description";

    private Folder oldFolder;
    private Folder newFolder;
    private Long objectId;

    @Override
    public EventContext prepareContext(){
        AuditEventContext context = new AuditEventContext();
        // Must run before setObjectId, because the builders assign objectId.
        context.setChanges(getReportFolderChanges(changeType, oldFolder, newFolder));

        context.setActionType(action);
        context.setActor(actor);
        context.setMessage(message);
        context.setChangeType(changeType);
        context.setObjectId(objectId);
        return context;
    }

    private List<AuditEventContextChangeItem> getReportFolderChanges(AuditChangeType changeType, Folder oldFolder, Folder newFolder) {
        List<AuditEventContextChangeItem> changes = new ArrayList<>();

        // DELETE builds its item inline and falls through to the shared return. The removed
        // folder's name is placed in the item's new-value slot.
        if (changeType.equals(AuditChangeType.DELETE)) {
            AuditEventContextChangeItem changeItem = new AuditEventContextChangeItem();
            changeItem.setKey(NAME);
            objectId = oldFolder.getId();
            changeItem.setNewValue(oldFolder.getName().getDefaultLocaleString());
            changes.add(changeItem);
        }else if(changeType.equals(AuditChangeType.INSERT)) {
            return getnewReportFolder(newFolder);
        }
        else if(changeType.equals(AuditChangeType.UPDATE)) {
            return getUpdatedReportFolderChanges(oldFolder, newFolder);
        }
        return changes;
    }

    /**
     * The folder's name and description must both be non-null.
     */
    private List<AuditEventContextChangeItem> getnewReportFolder(Folder newFolder) {
        // The result always has two items, name then description. It is keyed by the new folder's
        // id.
        objectId = newFolder.getId();
        List<AuditEventContextChangeItem> insertChanges = new ArrayList<>();

        AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
        nameChange.setKey(NAME);
        nameChange.setNewValue(newFolder.getName().getDefaultLocaleString());
        insertChanges.add(nameChange);

        AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem();
        descriptionChange.setKey(DESCRIPTION);
        descriptionChange.setNewValue(newFolder.getDescription().getDefaultLocaleString());
        insertChanges.add(descriptionChange);

        return insertChanges;
    }

    private List<AuditEventContextChangeItem> getUpdatedReportFolderChanges(Folder oldFolder, Folder newFolder) {
        // The id comes from the new folder. Both folders are dereferenced, so neither may be null.
        objectId = newFolder.getId();
        List<AuditEventContextChangeItem> updateChanges = new ArrayList<>();

        // The comparison uses default-locale strings. The old value must be non-null, because
        // equals is called on it.
        if(!oldFolder.getDefaultLocaleName().equals(newFolder.getDefaultLocaleName())) {
            AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
            nameChange.setKey(NAME);
            nameChange.setOldValue(oldFolder.getDefaultLocaleName());
            nameChange.setNewValue(newFolder.getDefaultLocaleName());
            updateChanges.add(nameChange);
        }
        // This compares default-locale strings, so a description edited only in another locale
        // adds no item.
        if(!oldFolder.getDefaultLocaleDescription().equals(newFolder.getDefaultLocaleDescription())) {
            AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem();
            descriptionChange.setKey(DESCRIPTION);
            descriptionChange.setOldValue(oldFolder.getDefaultLocaleDescription());
            descriptionChange.setNewValue(newFolder.getDefaultLocaleDescription());
            updateChanges.add(descriptionChange);
        }

        return updateChanges;
    }


    /**
     * A folder that the chosen change type never reads may be null, such as oldFolder for INSERT.
     */
    public ReportFolderAuditTranslator(AuditActionType action, String message, AuditChangeType changeType, Folder oldFolder, Folder newFolder){
        this.oldFolder = oldFolder;
        this.newFolder = newFolder;
        this.action = action;
        this.message = message;
        this.changeType = changeType;
    }

}
