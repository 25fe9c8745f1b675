/*
 * Builds an audit event context describing changes to a metadata object's display properties.
 * prepareContext picks a builder by change type. Insert walks every key of the static
 * key-to-display-name map against the new object's properties, and update walks the same keys
 * against the old and new property maps. Delete records only the label of the old object. Each
 * builder stores the object's id in objectId as a side effect, and prepareContext reads that field
 * only after the changes are built. Action, actor, message, change type and the change-item
 * helpers come from the inherited AuditTranslator.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetaObjectAuditTranslator extends AuditTranslator {

    private static final String LABEL ="label";
    /**
     * Insertion-ordered map from property-map key to the name reported in the audit item. The
     * insert and update loops visit keys in this order, so change items come out in the order of
     * the static block below. It is filled once when the class loads and is not modified
     * afterwards.
     */
    private static final Map<String, String> keyDisplaNameMap = new LinkedHashMap<>();

    private MetaObject oldMetaObject;
    private MetaObject newMetaObject;

    private Long objectId;



    static {
        keyDisplaNameMap.put("label", "label");
        keyDisplaNameMap.put("fmt", "format");
        keyDisplaNameMap.put("hdn", "hidden");
        keyDisplaNameMap.put("aln", "alignment");
        keyDisplaNameMap.put("cw", "column_width");
        keyDisplaNameMap.put("font", "font_family");
        keyDisplaNameMap.put("pryr", "prior_to_1900");
        keyDisplaNameMap.put("roundDecimal", "rounded_decimal");
        keyDisplaNameMap.put("sub_total_desc", "stotdesc");
        keyDisplaNameMap.put("nd", "null_display");
        keyDisplaNameMap.put("cellWrap", "cell_wrap");
        keyDisplaNameMap.put("cc", "currency");
        keyDisplaNameMap.put("bgclr", "background_color");
        keyDisplaNameMap.put("nnbr", "negative_brackets");
    }

    public MetaObjectAuditTranslator(AuditActionType action, String message, AuditChangeType changeType, MetaObject oldMetaObject, MetaObject newMetaObject) {
        this.oldMetaObject = oldMetaObject;
        this.newMetaObject = newMetaObject;
        this.action = action;
        this.message = message;
        this.changeType = changeType;
    }

    @Override
    public EventContext prepareContext(){
        AuditEventContext context = new AuditEventContext();
        // Must run before setObjectId below, because each builder assigns objectId while computing
        // changes; reversing the order would put a null id on the context.
        context.setChanges(getMetaObjChanges(changeType, oldMetaObject, newMetaObject));

        context.setActionType(action);
        context.setActor(actor);
        context.setMessage(message);
        context.setChangeType(changeType);
        context.setObjectId(objectId);
        return context;
    }

    /**
     * Any type other than INSERT, UPDATE or DELETE returns the empty list and leaves objectId
     * null. A null changeType throws NullPointerException at the first equals call.
     */
    private List<AuditEventContextChangeItem> getMetaObjChanges(AuditChangeType changeType, MetaObject oldMetaObject, MetaObject newMetaObject) {
        List<AuditEventContextChangeItem> changes = new ArrayList<>();
        if (changeType.equals(AuditChangeType.INSERT)) {
            return getNewMetaObjChanges(newMetaObject);
        }else if(changeType.equals(AuditChangeType.UPDATE)) {
            return getUpdatedMetaObjChanges(oldMetaObject, newMetaObject);
        }else if(changeType.equals(AuditChangeType.DELETE)){
            return getOldMetaObjChanges(oldMetaObject);
        }

        return changes;
    }


    private List<AuditEventContextChangeItem> getNewMetaObjChanges(MetaObject metaObject) {
        objectId = metaObject.getId();
        Map<String, Object> newProperties = metaObject.getProperties();
        List<AuditEventContextChangeItem> changes = new ArrayList<>();

        // For example, the entry ("fmt", "format") passes "fmt" as the lookup key into
        // newProperties and "format" as the name the item is reported under.
        for(Map.Entry<String, String> propertyEntry: keyDisplaNameMap.entrySet()) {
            addNewChangeItem(changes, propertyEntry.getKey(), propertyEntry.getValue(), newProperties);
        }
        return changes;
    }

    private List<AuditEventContextChangeItem> getOldMetaObjChanges(MetaObject metaObject) {
        objectId = metaObject.getId();
        Map<String, Object> oldProperties = metaObject.getProperties();
        List<AuditEventContextChangeItem> changes = new ArrayList<>();
        // A deletion records only the label entry, whatever other properties the deleted object
        // had.
        addNewChangeItem(changes, LABEL, "label", oldProperties);
        return changes;
    }

    private List<AuditEventContextChangeItem> getUpdatedMetaObjChanges(MetaObject oldMetaObject, MetaObject newMetaObject) {
        // The id comes from the new object, and both objects are dereferenced, so neither may be
        // null for an update.
        objectId = newMetaObject.getId();
        Map<String, Object> oldProperties = oldMetaObject.getProperties();
        Map<String, Object> newProperties = newMetaObject.getProperties();
        List<AuditEventContextChangeItem> changes = new ArrayList<>();
        for(Map.Entry<String, String> propertyEntry: keyDisplaNameMap.entrySet()) {
            addUpdateChangeItem(changes, propertyEntry.getKey(), propertyEntry.getValue(), oldProperties, newProperties);
        }
        return changes;
    }

}
