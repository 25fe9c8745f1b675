/*
 * Builds an audit event context when an external plugin job is created. prepareContext builds the
 * change list first, which also sets objectId from the job, and then copies the action, actor,
 * message and change type into the context. Only INSERT produces change items.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Translates audit information from external job plugin to audit context
 * Translates audit informations from an external plugin job action (insert) into audit event context.
 */
public class ExternalPluginJobAuditTranslator extends AuditTranslator {

    private ConcurrentJob newPluginJob;
    /**
     * Set only by getNewPluginJob. It stays null for any change type other than INSERT.
     */
    private Long objectId;
    static final String NAME = "Job name";

    /**
     * The actor is not set here; prepareContext reads it from the AuditTranslator base class.
     */
    public ExternalPluginJobAuditTranslator(ConcurrentJob newPluginJob,
                                            AuditActionType action, String message,
                                            AuditChangeType changeType){
        this.newPluginJob = newPluginJob;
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
        // This must run before setObjectId, since it is what assigns objectId.
        context.setChanges(getPluginJobChanges(this.changeType,this.newPluginJob));
        context.setActionType(this.action);
        context.setActor(actor);
        context.setMessage(message);
        context.setChangeType(changeType);
        context.setObjectId(objectId);
        return context;
    }

    private List<AuditEventContextChangeItem> getPluginJobChanges(AuditChangeType changeType, ConcurrentJob newPluginJob){
        List<AuditEventContextChangeItem> pluginChanges = new ArrayList<>();
        // Any other change type, such as DELETE or UPDATE, returns an empty list. A null
        // changeType throws NullPointerException.
        if (changeType.equals(AuditChangeType.INSERT)){
            return getNewPluginJob(newPluginJob);
        }
        return pluginChanges;
    }

    /**
     * Records one item, the job's default-locale name, so the job's name must be non-null.
     */
    private List<AuditEventContextChangeItem> getNewPluginJob(ConcurrentJob newPluginJob){
        objectId = newPluginJob.getId();
        List<AuditEventContextChangeItem> insertChanges = new ArrayList<>();
        AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
        nameChange.setKey(NAME);
        nameChange.setNewValue(newPluginJob.getName().getDefaultLocaleString());
        insertChanges.add(nameChange);
        return insertChanges;
    }
}
