/*
 * Builds an audit event context for the create, change or removal of an external plugin, turning
 * the plugin objects into a list of keyed change items. prepareContext calls getPluginChanges,
 * which picks a helper by change type, and then copies the action, actor, message, change type and
 * object id into the context. The helpers also set the objectId field as a side effect, so that
 * field is only filled once the change list has been built. DELETE and INSERT record only new
 * values, while UPDATE records old and new values for each field that differs.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;
import com.mivirel.reporting.externalplugin.entity.ExternalPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Translates audit information from external plugin action to audit context
 * Translates audit informations from an external plugin action (insert, update, delete) into audit event context.
 */
public class ExternalPluginAuditTranslator extends AuditTranslator {

    /**
     * INSERT reads only the new plugin, DELETE reads only the old one, and UPDATE reads both, so
     * the unused side may be null for the first two.
     */
    private ExternalPlugin newExternalPlugin;
    private ExternalPlugin oldExternalPlugin;
    /**
     * Stays null until prepareContext runs the change helpers, and stays null for any change type
     * other than DELETE, INSERT or UPDATE.
     */
    private Long objectId;
    /**
     * These three strings are the keys of the change items and are shared by the insert, update
     * and delete paths.
     */
    static final String NAME = "Plugin name";
    static final String DESCRIPTION = "Plugin description";
    static final String PLUGIN_FILE_NAME = "Plugin File Name";


    /**
     * The actor is not set here; prepareContext reads it from the AuditTranslator base class.
     */
    public ExternalPluginAuditTranslator(ExternalPlugin newExternalPlugin, ExternalPlugin oldExternalPlugin,
                                         AuditActionType action, String message,
                                         AuditChangeType changeType){
        this.newExternalPlugin = newExternalPlugin;
        this.oldExternalPlugin = oldExternalPlugin;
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
        // The changes must be built before setObjectId below, because building them is what
        // assigns objectId.
        context.setChanges(getPluginChanges(this.changeType,this.newExternalPlugin,this.oldExternalPlugin));
        context.setActionType(this.action);
        context.setActor(actor);
        context.setMessage(message);
        context.setChangeType(changeType);
        context.setObjectId(objectId);
        return context;
    }

    private List<AuditEventContextChangeItem> getPluginChanges(AuditChangeType changeType, ExternalPlugin newPlugin,
                                                               ExternalPlugin oldPlugin){
        List<AuditEventContextChangeItem> pluginChanges = new ArrayList<>();
        // A null changeType throws NullPointerException here. For DELETE there is one item,
        // holding the old plugin's name in the new-value slot and no old value.
        if (changeType.equals(AuditChangeType.DELETE)){
            AuditEventContextChangeItem changeItem = new AuditEventContextChangeItem();
            changeItem.setKey(NAME);
            objectId = oldPlugin.getId();
            changeItem.setNewValue(oldPlugin.getName().getDefaultLocaleString());
            pluginChanges.add(changeItem);
        } else if(changeType.equals(AuditChangeType.INSERT)){
            return getNewExternalPlugin(newPlugin);
        } else if(changeType.equals(AuditChangeType.UPDATE)){
            return getUpdatedPluginChanges(oldPlugin, newPlugin);
        }
        // This is reached for DELETE and for any type that matches none of the branches; the
        // latter gives an empty list.
        return pluginChanges;
    }

    /**
     * Name and description are dereferenced, so they must be non-null, while a null attachment
     * name is recorded as a null new value.
     */
    private List<AuditEventContextChangeItem> getNewExternalPlugin(ExternalPlugin newPlugin){
        objectId = newPlugin.getId();
        List<AuditEventContextChangeItem> insertChanges = new ArrayList<>();
        AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
        nameChange.setKey(NAME);
        nameChange.setNewValue(newPlugin.getName().getDefaultLocaleString());
        insertChanges.add(nameChange);
        AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem();
        descriptionChange.setKey(DESCRIPTION);
        descriptionChange.setNewValue(newPlugin.getDescription().getDefaultLocaleString());
        insertChanges.add(descriptionChange);
        AuditEventContextChangeItem pluginFileChange = new AuditEventContextChangeItem();
        pluginFileChange.setKey(PLUGIN_FILE_NAME);
        pluginFileChange.setNewValue(newPlugin.getAttachmentName());
        insertChanges.add(pluginFileChange);

        return insertChanges;
    }

    /**
     * Compares name, description and file name in that order and adds an item only for a field
     * that differs.
     */
    private List<AuditEventContextChangeItem> getUpdatedPluginChanges(ExternalPlugin oldPlugin,
                                                                                  ExternalPlugin newPlugin){
        objectId = oldPlugin.getId();
        List<AuditEventContextChangeItem> updateChanges = new ArrayList<>();
        // A null old name always adds an item, even when the new name is also null (old null, new
        // null gives an item with both values null). A non-null old name is compared with equals,
        // which returns false for a null new name.
        if(oldPlugin.getDefaultLocaleName()==null ||
                !oldPlugin.getDefaultLocaleName().equals(newPlugin.getDefaultLocaleName())){
            AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
            nameChange.setKey(NAME);
            nameChange.setOldValue(oldPlugin.getDefaultLocaleName());
            nameChange.setNewValue(newPlugin.getDefaultLocaleName());
            updateChanges.add(nameChange);
        }
        if(oldPlugin.getDefaultLocaleDescription()==null ||
                !oldPlugin.getDefaultLocaleDescription().equals(newPlugin.getDefaultLocaleDescription())) {
            AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem();
            descriptionChange.setKey(DESCRIPTION);
            descriptionChange.setOldValue(oldPlugin.getDefaultLocaleDescription());
            descriptionChange.setNewValue(newPlugin.getDefaultLocaleDescription());
            updateChanges.add(descriptionChange);
        }

        if(oldPlugin.getAttachmentName()==null ||
                !oldPlugin.getAttachmentName().equals(newPlugin.getAttachmentName())) {
            AuditEventContextChangeItem fileNameChange = new AuditEventContextChangeItem();
            fileNameChange.setKey(PLUGIN_FILE_NAME);
            // Either side may be null here, for example when an attachment is removed (old
            // "a.jar", new null).
            fileNameChange.setOldValue(oldPlugin.getAttachmentName()!=null ? oldPlugin.getAttachmentName():null);
            fileNameChange.setNewValue(newPlugin.getAttachmentName()!=null ? newPlugin.getAttachmentName():null);
            updateChanges.add(fileNameChange);
        }
        return updateChanges;
    }
}
