/*
 * Turns report create, update, rename and delete events into audit change items keyed "report
 * name" and "description". Insert reports the new report's default-locale name and description.
 * Update and rename share one comparison of the old and new report. Delete records the old
 * report's name. Every branch sets objectId as a side effect, and prepareContext reads that field
 * after building the changes, so the order of calls there matters. Other change types yield an
 * empty list and no id.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;

public class ReportAuditTranslator  extends AuditTranslator {

    /**
     * Package-visible keys that appear in the emitted change items.
     */
    static final String NAME ="report name";
    static final String DESCRIPTION ="description";

    private Report oldReport;
    private Report newReport;
    private Long objectId;

    @Override
    public EventContext prepareContext(){
        AuditEventContext context = new AuditEventContext();
        context.setChanges(getReportChanges(changeType, oldReport, newReport));

        context.setActionType(action);
        context.setActor(actor);
        context.setMessage(message);
        context.setChangeType(changeType);
        context.setObjectId(objectId);
        return context;
    }

    private List<AuditEventContextChangeItem> getReportChanges(AuditChangeType changeType, Report oldReport, Report newReport) {
        List<AuditEventContextChangeItem> changes = new ArrayList<>();

        // DELETE builds its item inline and falls through to the shared return. The removed
        // report's name is placed in the item's new-value slot.
        if (changeType.equals(AuditChangeType.DELETE)) {
            AuditEventContextChangeItem changeItem = new AuditEventContextChangeItem();
            changeItem.setKey(NAME);
            objectId = oldReport.getId();
            // getName() must be non-null here. Only the default-locale string is recorded.
            changeItem.setNewValue(oldReport.getName().getDefaultLocaleString());
            changes.add(changeItem);
        }else if(changeType.equals(AuditChangeType.INSERT)) {
            return getnewReport(newReport);
        }
        
        else if(changeType.equals(AuditChangeType.UPDATE)) {
            return getUpdatedReportChanges(oldReport, newReport);
        }else if(changeType.equals(AuditChangeType.RENAME)) {
            // RENAME reuses the UPDATE comparison, so a rename that also altered the description
            // yields both a name item and a description item.
            return getUpdatedReportChanges(oldReport, newReport);
        }

        return changes;
    }

    /**
     * Both getName() and getDescription() must be non-null, because getDefaultLocaleString is
     * called on each. The result always has two items, with the name first.
     */
    private List<AuditEventContextChangeItem> getnewReport(Report newReport) {
        objectId = newReport.getId();
        List<AuditEventContextChangeItem> insertChanges = new ArrayList<>();

        AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
        nameChange.setKey(NAME);
        nameChange.setNewValue(newReport.getName().getDefaultLocaleString());
        insertChanges.add(nameChange);

        AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem();
        descriptionChange.setKey(DESCRIPTION);
        descriptionChange.setNewValue(newReport.getDescription().getDefaultLocaleString());
        insertChanges.add(descriptionChange);

        return insertChanges;
    }

    private List<AuditEventContextChangeItem> getUpdatedReportChanges(Report oldReport, Report newReport) {
        objectId = newReport.getId();
        List<AuditEventContextChangeItem> updateChanges = new ArrayList<>();
        
        // Fields that have not changed add nothing. For example, a rename from "Sales" to "Sales
        // Q1" with an identical description yields exactly one item, carrying the old and new
        // names.
        if(!oldReport.getDefaultLocaleName().equals(newReport.getDefaultLocaleName())) {
            AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
            nameChange.setKey(NAME);
            nameChange.setOldValue(oldReport.getDefaultLocaleName());
            nameChange.setNewValue(newReport.getDefaultLocaleName());
            updateChanges.add(nameChange);
        }
        // The test compares whole description objects, while the recorded values are the
        // default-locale strings.
        if(!oldReport.getDescription().equals(newReport.getDescription())) {
            AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem();
            descriptionChange.setKey(DESCRIPTION);
            descriptionChange.setOldValue(oldReport.getDefaultLocaleDescription());
            descriptionChange.setNewValue(newReport.getDefaultLocaleDescription());
            updateChanges.add(descriptionChange);
        }

        return updateChanges;
    }

    /**
     * A report that the chosen change type never reads may be null, such as oldReport for INSERT
     * or newReport for DELETE.
     */
    public ReportAuditTranslator(AuditActionType action, String message, AuditChangeType changeType, Report oldReport, Report newReport){
        this.oldReport = oldReport;
        this.newReport = newReport;
        this.action = action;
        this.message = message;
        this.changeType = changeType;
    }
}
