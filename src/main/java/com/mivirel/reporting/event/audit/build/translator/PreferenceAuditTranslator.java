/*
 * Records a single preference key and value as an audit change. prepareContext dispatches on
 * change type to an insert, update or delete builder. Each builder emits exactly one item, passing
 * the preference key and its value or values to an inherited helper, and stores the preference id
 * in objectId. prepareContext reads objectId only after the change list is built, so the order of
 * calls there matters.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.domain.metaobjects.report.Preference;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;

public class PreferenceAuditTranslator extends AuditTranslator {

    private Preference oldPreference;
    private Preference newPreference;

    private Long objectId;

    public PreferenceAuditTranslator(AuditActionType action, String message, AuditChangeType changeType, Preference oldPreference, Preference newPreference){
        this.oldPreference = oldPreference;
        this.newPreference = newPreference;
        this.action = action;
        this.message = message;
        this.changeType = changeType;
    }

    @Override
    public EventContext prepareContext(){
        AuditEventContext context = new AuditEventContext();
        // Must precede setObjectId, since the builders called from here are what assign objectId.
        context.setChanges(getPreferenceChanges(changeType, oldPreference, newPreference));

        context.setActionType(action);
        context.setActor(actor);
        context.setMessage(message);
        context.setChangeType(changeType);
        context.setObjectId(objectId);
        return context;
    }

    /**
     * Types other than INSERT, UPDATE and DELETE fall through to the empty list, and objectId
     * stays null. A null changeType throws NullPointerException at the first equals call.
     */
    private List<AuditEventContextChangeItem> getPreferenceChanges(AuditChangeType changeType, Preference oldPreference, Preference newPreference) {
        List<AuditEventContextChangeItem> changes = new ArrayList<>();

        if (changeType.equals(AuditChangeType.INSERT)) {
            return getNewPreferenceChanges(newPreference);
        } else if(changeType.equals(AuditChangeType.UPDATE)) {
            return getUpdatedPreferenceChanges( oldPreference,  newPreference);
        } else if(changeType.equals(AuditChangeType.DELETE)){
            return getOldPreferenceChanges(oldPreference);
        }

        return changes;
    }

    private List<AuditEventContextChangeItem> getNewPreferenceChanges(Preference preference) {
        objectId = preference.getId();
        List<AuditEventContextChangeItem> changes = new ArrayList<>();
        // Only the new value is passed, matching an insertion where no earlier value exists.
        addNewChangeItem(changes, preference.getKey(), preference.getValue());
        return changes;
    }

    private List<AuditEventContextChangeItem> getOldPreferenceChanges(Preference preference) {
        objectId = preference.getId();

        List<AuditEventContextChangeItem> changes = new ArrayList<>();
        // Only the old value is passed, since nothing remains after the deletion.
        addOldChangeItem(changes, preference.getKey(), preference.getValue());
        return changes;
    }

    private List<AuditEventContextChangeItem> getUpdatedPreferenceChanges(Preference oldPreference, Preference newPreference) {
        // The id and the key both come from the old preference, and only the value is read from
        // the new one. The single item is therefore keyed by the old key.
        objectId = oldPreference.getId();
        List<AuditEventContextChangeItem> changes = new ArrayList<>();
        addUpdateChangeItem(changes, oldPreference.getKey(), oldPreference.getValue(),newPreference.getValue());
        return changes;
    }
}
