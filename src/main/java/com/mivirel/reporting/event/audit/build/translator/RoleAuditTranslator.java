/*
 * Records role creation and role updates as name and description change items. Insert always emits
 * both fields with new values only. Update emits one item for each field whose value differs,
 * carrying both the old and new values. DELETE and every other type produce an empty list and
 * leave objectId null. objectId is set while the changes are built and is read afterwards in
 * prepareContext.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RoleAuditTranslator extends AuditTranslator {

    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";

    private Role oldRole;
    private Role newRole;

    private Long objectId;

    public RoleAuditTranslator(AuditActionType action, String message, AuditChangeType changeType, Role oldRole, Role newRole ){
        this.action = action;
        this.message = message;
        this.changeType = changeType;
        this.oldRole = oldRole;
        this.newRole = newRole;
    }

    @Override
    public EventContext prepareContext() {
        AuditEventContext context = new AuditEventContext();
        // Must precede setObjectId, because the builders assign objectId.
        context.setChanges(getRoleChanges(changeType, oldRole, newRole));
        context.setActionType(action);
        context.setActor(actor);
        context.setMessage(message);
        context.setChangeType(changeType);
        context.setObjectId(objectId);
        return context;
    }

    /**
     * Only INSERT and UPDATE are handled; a DELETE event produces no change items and no object
     * id.
     */
    private List<AuditEventContextChangeItem> getRoleChanges(AuditChangeType changeType, Role oldRole, Role newRole) {
        List<AuditEventContextChangeItem> changes = new ArrayList<>();

        if (changeType.equals(AuditChangeType.INSERT)) {
            return getNewRole(newRole);
        } else if(changeType.equals(AuditChangeType.UPDATE)) {
            return getUpdatedRoleChanges(oldRole, newRole);
        }
        return changes;
    }

    private List<AuditEventContextChangeItem> getUpdatedRoleChanges(Role oldRole, Role newRole) {
        // For updates, the id comes from the old role.
        objectId = oldRole.getId();
        List<AuditEventContextChangeItem> changes = new ArrayList<>();
        
        // The old name must be non-null because equals is called on it. A field
        // that is unchanged adds no item.
        if(!oldRole.getName().equals(newRole.getName())) {
        	AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
            nameChange.setKey(NAME);

            nameChange.setNewValue(newRole.getName());
            nameChange.setOldValue(oldRole.getName());
            changes.add(nameChange);
        }
        
        // Objects.equals tolerates null on either side, so a description may be absent. For
        // example, null to "Admin" adds an item, while null to null adds none.
        if(!Objects.equals(oldRole.getDescription(), newRole.getDescription())) {
        	AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem();
            descriptionChange.setKey(DESCRIPTION);

            descriptionChange.setNewValue(newRole.getDescription());
            descriptionChange.setOldValue(oldRole.getDescription());
            changes.add(descriptionChange);
        }
        return changes;
    }


    /**
     * Always produces two items, name first. A null description is passed through unchanged as the
     * new value.
     */
    private List<AuditEventContextChangeItem> getNewRole(Role newRole) {
        objectId = newRole.getId();
        List<AuditEventContextChangeItem> insertChanges = new ArrayList<>();
        AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
        nameChange.setKey(NAME);

        nameChange.setNewValue(newRole.getName());
        insertChanges.add(nameChange);

        AuditEventContextChangeItem descriptionChange = new AuditEventContextChangeItem();
        descriptionChange.setKey(DESCRIPTION);

        descriptionChange.setNewValue(newRole.getDescription());
        insertChanges.add(descriptionChange);
        return insertChanges;
    }
}
