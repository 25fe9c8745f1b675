/*
 * Builds an audit event context for the create, change or removal of a finance cube.
 * prepareContext calls getCubeChanges, which picks a path by change type and, as a side effect,
 * sets objectId from the relevant cube, and then copies the action, actor, message and change
 * type. INSERT records six fields as new values. UPDATE records old and new values only for the
 * fields that differ. Absent connections are written as "" and a null drilldown flag is written as
 * "false".
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.cpm.entity.FinanceCube;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Translates audit information from cube action to audit context
 * Translates audit informations from a cube action (insert, update, delete) into audit event context.
 */
public class FinanceCubeAuditTranslator extends AuditTranslator {

    /**
     * These fields are package-private rather than private, so same-package code can read or
     * replace them before prepareContext.
     */
    FinanceCube newCube;
    FinanceCube oldCube;
    static final String NAME = "cube name";
    static final String DESCRIPTION = "description";
    static final String SOURCE_CONNECTION = "source connection";
    static final String TARGET_CONNECTION = "target connection";
    static final String DRILLDOWN_ENABLED = "Drilldown enabled";
    static final String NO_BAL_FORMULA = "No of Balance Formula";

    /**
     * Set only while building changes and read by prepareContext afterwards. It stays null for
     * change types outside DELETE, INSERT and UPDATE.
     */
    Long objectId;

    public FinanceCubeAuditTranslator(FinanceCube newCube,FinanceCube oldCube,
                                      AuditActionType action, String message,
                                      AuditChangeType changeType){
        this.newCube = newCube;
        this.oldCube = oldCube;
        this.action = action;
        this.message = message;
        this.changeType = changeType;
    }

    /**
     * creates the audit event context object based on the scenario
     */
    @Override
    public EventContext prepareContext(){
        AuditEventContext context = new AuditEventContext();
        // This must come before setObjectId, since getCubeChanges is what assigns objectId.
        context.setChanges(getCubeChanges(this.changeType,this.newCube,this.oldCube));
        context.setActionType(this.action);
        context.setActor(actor);
        context.setMessage(message);
        context.setChangeType(changeType);
        context.setObjectId(objectId);
        return context;
    }

    private List<AuditEventContextChangeItem> getCubeChanges(AuditChangeType changeType, FinanceCube newCube,
                                                                      FinanceCube oldCube){
        List<AuditEventContextChangeItem> cubeChanges = new ArrayList<>();
        // DELETE records a single item, the old cube's name, in the new-value slot. A null
        // changeType throws NullPointerException here.
        if (changeType.equals(AuditChangeType.DELETE)){
            AuditEventContextChangeItem changeItem = new AuditEventContextChangeItem();
            changeItem.setKey(NAME);
            objectId = oldCube.getId();
            changeItem.setNewValue(oldCube.getName().getDefaultLocaleString());
            cubeChanges.add(changeItem);
        } else if(changeType.equals(AuditChangeType.INSERT)){
            return getnewCube(newCube);
        } else if(changeType.equals(AuditChangeType.UPDATE)){
            return getUpdatedCubeChanges(oldCube, newCube);
        }
        return cubeChanges;
    }

    /**
     * Records name, description, source connection, target connection, drilldown flag and balance
     * formula count, in that order, as new values only.
     */
    private List<AuditEventContextChangeItem> getnewCube(FinanceCube newCube){
        objectId = newCube.getId();
        List<AuditEventContextChangeItem> insertChanges = new ArrayList<>();
        AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
        nameChange.setKey(NAME);
        nameChange.setNewValue(newCube.getName().getDefaultLocaleString());
        insertChanges.add(nameChange);
        AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem();
        descriptionChange.setKey(DESCRIPTION);
        descriptionChange.setNewValue(newCube.getDescription().getDefaultLocaleString());
        insertChanges.add(descriptionChange);
        AuditEventContextChangeItem sourceChange = new AuditEventContextChangeItem();
        sourceChange.setKey(SOURCE_CONNECTION);
        sourceChange.setNewValue(newCube.getSourceDataConnection() == null ? "" :
                newCube.getSourceDataConnection().getDefaultLocaleName());
        insertChanges.add(sourceChange);
        AuditEventContextChangeItem targetChange = new AuditEventContextChangeItem();
        targetChange.setKey(TARGET_CONNECTION);
        targetChange.setNewValue(newCube.getDataSource() == null ? "" : newCube.getDataSource().getDefaultLocaleName());
        insertChanges.add(targetChange);
        AuditEventContextChangeItem drilldownEnabledChange = new AuditEventContextChangeItem();
        drilldownEnabledChange.setKey(DRILLDOWN_ENABLED);
        // A null flag is recorded as "false" and a set flag as its string form, for example
        // Boolean.TRUE gives "true".
        drilldownEnabledChange.setNewValue(newCube.getIsDrillDownEnabled()== null ?
                String.valueOf(false):String.valueOf(newCube.getIsDrillDownEnabled()));
        insertChanges.add(drilldownEnabledChange);
        AuditEventContextChangeItem noOfBalChange = new AuditEventContextChangeItem();
        noOfBalChange.setKey(NO_BAL_FORMULA);
        // String.valueOf turns the count into text, for example 3 gives "3".
        noOfBalChange.setNewValue(String.valueOf(newCube.getNoOfBal()));
        insertChanges.add(noOfBalChange);

        return insertChanges;
    }

    /**
     * Checks name, description, source connection, drilldown flag and balance formula count, and
     * adds an item only for a field that differs.
     */
    private List<AuditEventContextChangeItem> getUpdatedCubeChanges(FinanceCube oldCube,
                                                                                  FinanceCube newCube){
        objectId = oldCube.getId();
        List<AuditEventContextChangeItem> updateChanges = new ArrayList<>();
        // The old cube's name and description must be non-null, since equals is called on them
        // directly.
        if(!oldCube.getDefaultLocaleName().equals(newCube.getDefaultLocaleName())){
            AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
            nameChange.setKey(NAME);
            nameChange.setOldValue(oldCube.getDefaultLocaleName());
            nameChange.setNewValue(newCube.getDefaultLocaleName());
            updateChanges.add(nameChange);
        }
        if(!oldCube.getDefaultLocaleDescription().equals(newCube.getDefaultLocaleDescription())) {
            AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem();
            descriptionChange.setKey(DESCRIPTION);
            descriptionChange.setOldValue(oldCube.getDefaultLocaleDescription());
            descriptionChange.setNewValue(newCube.getDefaultLocaleDescription());
            updateChanges.add(descriptionChange);
        }
        // Connections are compared by id, not by name, and a missing source connection is
        // recorded as "". The target connection is not compared on update.
        Object oldSourceId = oldCube.getSourceDataConnection() == null ? null : oldCube.getSourceDataConnection().getId();
        Object newSourceId = newCube.getSourceDataConnection() == null ? null : newCube.getSourceDataConnection().getId();
        // Objects.equals treats two missing connections as equal, so no item is added. A
        // connection added where there was none (null to an id) gives an item with old value ""
        // and the new connection's name.
        if(!Objects.equals(oldSourceId, newSourceId)) {
            AuditEventContextChangeItem sourceChange = new AuditEventContextChangeItem();
            sourceChange.setKey(SOURCE_CONNECTION);
            sourceChange.setOldValue(oldCube.getSourceDataConnection() == null ? "" :
                    oldCube.getSourceDataConnection().getDefaultLocaleName());
            sourceChange.setNewValue(newCube.getSourceDataConnection() == null ? "" :
                    newCube.getSourceDataConnection().getDefaultLocaleName());
            updateChanges.add(sourceChange);
        }
        // A null old flag always adds an item, so old null and new null gives an entry with old
        // "false" and new "false". Old TRUE and new null also counts as a change.
        if(oldCube.getIsDrillDownEnabled()==null ||
                !oldCube.getIsDrillDownEnabled().equals(newCube.getIsDrillDownEnabled())) {
            AuditEventContextChangeItem drilldownEnabledChange = new AuditEventContextChangeItem();
            drilldownEnabledChange.setKey(DRILLDOWN_ENABLED);
            drilldownEnabledChange.setOldValue(oldCube.getIsDrillDownEnabled()== null ?
                    String.valueOf(false):String.valueOf(oldCube.getIsDrillDownEnabled()));
            drilldownEnabledChange.setNewValue(newCube.getIsDrillDownEnabled()== null ?
                    String.valueOf(false):String.valueOf(newCube.getIsDrillDownEnabled()));
            updateChanges.add(drilldownEnabledChange);
        }
        // Compares the two counts with != and records both as strings when they differ, for
        // example 2 to 4 gives old "2" and new "4".
        if(oldCube.getNoOfBal()!= newCube.getNoOfBal()){
            AuditEventContextChangeItem noOfBalChange = new AuditEventContextChangeItem();
            noOfBalChange.setKey(NO_BAL_FORMULA);
            noOfBalChange.setOldValue(String.valueOf(oldCube.getNoOfBal()));
            noOfBalChange.setNewValue(String.valueOf(newCube.getNoOfBal()));
            updateChanges.add(noOfBalChange);
        }
        return updateChanges;
    }
}
