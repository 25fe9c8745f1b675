/*
 * Builds an audit event context when a report is added to or removed from favourites.
 * prepareContext builds the change list first, and that step sets objectId from the favourite. It
 * then copies the action, actor, message and change type. The name and description come from the
 * favourite's meta object.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.domain.metaobjects.report.Favourite;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Translates audit information from favorite reports action to audit context
 * Translates audit informations from a favorite reports action (insert, delete) into audit event context.
 */
public class FavoriteReportAuditTranslator extends AuditTranslator {

    static final String NAME = "report name";
    static final String DESCRIPTION = "description";
    private Favourite oldFavReport;
    private Favourite newFavReport;
    /**
     * Set only during change building, from the old favourite on DELETE or the new one on INSERT.
     * It stays null for any other change type.
     */
    private Long objectId;

    /**
     * creates the audit event context object based on the scenario
     */
    @Override
    public EventContext prepareContext(){
        AuditEventContext context = new AuditEventContext();
        // Building the changes comes first because it sets the objectId read a few lines below.
        context.setChanges(getFavoriteReportChanges(this.changeType,this.oldFavReport,this.newFavReport));
        context.setActionType(this.action);
        context.setActor(actor);
        context.setMessage(message);
        context.setChangeType(changeType);
        context.setObjectId(objectId);
        return context;
    }

    private List<AuditEventContextChangeItem> getFavoriteReportChanges(AuditChangeType changeType, Favourite oldFavReport,
                                                                       Favourite newFavReport){
        List<AuditEventContextChangeItem> changes = new ArrayList<>();
        // DELETE records only the report name, read from the old favourite and placed in the
        // new-value slot. UPDATE and any other type fall through to an empty list.
        if (changeType.equals(AuditChangeType.DELETE)){
            AuditEventContextChangeItem changeItem = new AuditEventContextChangeItem();
            changeItem.setKey(NAME);
            objectId = oldFavReport.getId();
            changeItem.setNewValue(oldFavReport.getMetaObject().getName().getDefaultLocaleString());
            changes.add(changeItem);
        } else if(changeType.equals(AuditChangeType.INSERT)){
            return getnewFavoriteReport(newFavReport);
        }
        return changes;
    }
    /**
     * The meta object, its name and its description must all be non-null, since each is
     * dereferenced.
     */
    private List<AuditEventContextChangeItem> getnewFavoriteReport(Favourite newFavReport){
        objectId = newFavReport.getId();
        List<AuditEventContextChangeItem> insertChanges = new ArrayList<>();
        AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
        nameChange.setKey(NAME);
        nameChange.setNewValue(newFavReport.getMetaObject().getName().getDefaultLocaleString());
        insertChanges.add(nameChange);
        AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem();
        descriptionChange.setKey(DESCRIPTION);
        descriptionChange.setNewValue(newFavReport.getMetaObject().getDescription().getDefaultLocaleString());
        insertChanges.add(descriptionChange);
        return insertChanges;
    }

    /**
     * The arguments come in a different order from the other translators: action, message and
     * change type first, then old and new favourite.
     */
    public FavoriteReportAuditTranslator(AuditActionType action, String message, AuditChangeType changeType,
                                         Favourite oldFavReport,Favourite newFavReport){
        this.oldFavReport = oldFavReport;
        this.newFavReport = newFavReport;
        this.action = action;
        this.message = message;
        this.changeType = changeType;
    }
}
