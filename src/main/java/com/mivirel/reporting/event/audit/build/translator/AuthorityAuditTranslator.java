/*
 * Translates the creation or update of an Authority into an AuditEventContext whose change items
 * list the properties set or changed. prepareContext first builds the change list, which for
 * INSERT and UPDATE also sets objectId from the relevant authority. It then copies that id with
 * the action, actor, message and change type into the context. The order of items matters because
 * AuditEventBuilder puts the first three into fixed detail slots and the rest into extended
 * details.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class AuthorityAuditTranslator extends AuditTranslator {

    /**
     * Keys under which each change item records a property.
     */
    private static final String NAME = "name";
    private static final String AUTH_KEY = "auth key";
    private static final String DESCRIPTION = "description";
    private static final String SYNC_ON_LOGIN = "Sync On Login";
    private static final String SAMEASAUTHENTICATION = "Same As Authentication";
    private static final String AUTHENTICATION = "Authentication";
    private static final String AUTHORIZATIONS = "authorizations";

    /**
     * Set only by the first constructor; getUpdatedAuthorityChanges reads both, getNewAuthority
     * reads only newAuthority.
     */
    private Authority oldAuthority;
    private Authority newAuthority;

    /**
     * Given by the second constructor, or overwritten with the authority's id while changes are
     * computed for INSERT or UPDATE.
     */
    private Long objectId;

    public AuthorityAuditTranslator(AuditActionType action, String message, AuditChangeType changeType,
                                    Authority oldAuthority, Authority newAuthority) {
        this.action = action;
        this.message = message;
        this.changeType = changeType;
        this.oldAuthority = oldAuthority;
        this.newAuthority = newAuthority;

    }

    /**
     * Leaves both authorities null; with a change type other than INSERT or UPDATE no authority is
     * read, the change list is empty and this id is kept.
     */
    public AuthorityAuditTranslator(AuditActionType action, String message, AuditChangeType changeType, Long authorityId) {
        this.action = action;
        this.message = message;
        this.changeType = changeType;
        this.objectId = authorityId;

    }

    @Override
    public EventContext prepareContext() {
        AuditEventContext context = new AuditEventContext();
        // Must run before setObjectId, because computing the changes assigns objectId for INSERT
        // and UPDATE; in the other order the context would get the constructor's value or null.
        context.setChanges(getAuthorityChanges(changeType, oldAuthority, newAuthority));
        context.setActionType(action);
        context.setActor(actor);
        context.setMessage(message);
        context.setChangeType(changeType);
        context.setObjectId(objectId);
        return context;
    }

    private List<AuditEventContextChangeItem> getAuthorityChanges(AuditChangeType changeType, Authority oldAuthority, Authority newAuthority) {

        List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();

        // changeType must be non-null; any type other than INSERT and UPDATE yields the empty
        // list.
        if (changeType.equals(AuditChangeType.INSERT)) {
            return getNewAuthority(newAuthority);

        } else if (changeType.equals(AuditChangeType.UPDATE)) {

            return getUpdatedAuthorityChanges(oldAuthority, newAuthority);

        }
        return changes;
    }

    private List<AuditEventContextChangeItem> getUpdatedAuthorityChanges(Authority oldAuthority, Authority newAuthority) {
        // On update the object id comes from the old authority.
        objectId = oldAuthority.getId();
        List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();

        // The old authority's name, auth key, sync-on-login and same-as-authentication values must
        // be non-null because equals is called on them; a differing new sync-on-login or
        // same-as-authentication value must also be non-null for its toString.
        if (!oldAuthority.getName().equals(newAuthority.getName())) {
            AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
            nameChange.setKey(NAME);
            nameChange.setNewValue(newAuthority.getName());
            nameChange.setOldValue(oldAuthority.getName());
            changes.add(nameChange);
        }

        if (!oldAuthority.getAuthKey().equals(newAuthority.getAuthKey())) {
            AuditEventContextChangeItem authKeyChange = new AuditEventContextChangeItem();
            authKeyChange.setKey(AUTH_KEY);
            authKeyChange.setNewValue(newAuthority.getAuthKey());
            authKeyChange.setOldValue(oldAuthority.getAuthKey());
            changes.add(authKeyChange);
        }

        // Null-safe description check: recorded when the old value exists and differs, or when it
        // was null and a new one appears; null to "Ops" gives (description, null, "Ops"), and null
        // to null gives nothing.
        if ((oldAuthority.getDescription() != null && !oldAuthority.getDescription().equals(newAuthority.getDescription())) || (oldAuthority.getDescription() == null && newAuthority.getDescription()!=null)) {
            AuditEventContextChangeItem descChange = new AuditEventContextChangeItem();
            descChange.setKey(DESCRIPTION);
            descChange.setNewValue(newAuthority.getDescription());
            descChange.setOldValue(oldAuthority.getDescription());

            changes.add(descChange);
        }

        if (!oldAuthority.getSyncOnLogin().equals(newAuthority.getSyncOnLogin())) {
            AuditEventContextChangeItem synOnLoginChange = new AuditEventContextChangeItem();
            synOnLoginChange.setKey(SYNC_ON_LOGIN);
            synOnLoginChange.setNewValue(newAuthority.getSyncOnLogin().toString());
            synOnLoginChange.setOldValue(oldAuthority.getSyncOnLogin().toString());
            changes.add(synOnLoginChange);
        }

        if (!oldAuthority.getSameAsAuthentication().equals(newAuthority.getSameAsAuthentication())) {
            AuditEventContextChangeItem sameAsAuthenticationChange = new AuditEventContextChangeItem();
            sameAsAuthenticationChange.setKey(SAMEASAUTHENTICATION);
            sameAsAuthenticationChange.setNewValue(newAuthority.getSameAsAuthentication().toString());
            sameAsAuthenticationChange.setOldValue(oldAuthority.getSameAsAuthentication().toString());
            changes.add(sameAsAuthenticationChange);
        }

        // Example: if all five properties changed, name, auth key and description fill the three
        // detail slots in AuditEventBuilder and the other two go to extended details.
        return changes;
    }

    private List<AuditEventContextChangeItem> getNewAuthority(Authority newAuthority) {
        // On insert the object id comes from the new authority.
        objectId = newAuthority.getId();

        List<AuditEventContextChangeItem> insertChanges = new ArrayList<AuditEventContextChangeItem>();
        // Name, auth key and description are added even when their value is null, and no insert
        // item carries an old value.
        AuditEventContextChangeItem nameChange = new AuditEventContextChangeItem();
        nameChange.setKey(NAME);
        nameChange.setNewValue(newAuthority.getName());
        insertChanges.add(nameChange);

        AuditEventContextChangeItem authKeyChange = new AuditEventContextChangeItem();
        authKeyChange.setKey(AUTH_KEY);
        authKeyChange.setNewValue(newAuthority.getAuthKey());
        insertChanges.add(authKeyChange);

        AuditEventContextChangeItem descChange = new AuditEventContextChangeItem();
        descChange.setKey(DESCRIPTION);
        descChange.setNewValue(newAuthority.getDescription());
        insertChanges.add(descChange);

        AuditEventContextChangeItem synOnLoginChange = new AuditEventContextChangeItem();
        synOnLoginChange.setKey(SYNC_ON_LOGIN);
        // getSyncOnLogin must be non-null here because of toString.
        synOnLoginChange.setNewValue(newAuthority.getSyncOnLogin().toString());
        insertChanges.add(synOnLoginChange);

        // Only the authentication's id is recorded, under "Authentication"; same-as-authentication
        // is not recorded on insert.
        if (newAuthority.getAuthentication() != null) {
            AuditEventContextChangeItem authenticationChange = new AuditEventContextChangeItem();
            authenticationChange.setKey(AUTHENTICATION);
            authenticationChange.setNewValue(newAuthority.getAuthentication().getId().toString());
            insertChanges.add(authenticationChange);
        }

        if (CollectionUtils.isNotEmpty(newAuthority.getAuthorizations())) {
            // i counts only non-null authorizations, so [a, null, b] gives AUTHORIZATION_0_* keys
            // for a and AUTHORIZATION_1_* for b, each with four items.
            int i = 0;
            for (AuthorityDetail authorization : newAuthority.getAuthorizations()) {
                if (authorization != null) {
                    AuditEventContextChangeItem authorizationNameChange = new AuditEventContextChangeItem();
                    authorizationNameChange.setKey("AUTHORIZATION_" + i + "_NAME");
                    authorizationNameChange.setNewValue(authorization.getName());
                    insertChanges.add(authorizationNameChange);
                    AuditEventContextChangeItem authorizationAuthKeyChange = new AuditEventContextChangeItem();
                    authorizationAuthKeyChange.setKey("AUTHORIZATION_" + i + "_AUTHKEY");
                    authorizationAuthKeyChange.setNewValue(authorization.getAuthKey());
                    insertChanges.add(authorizationAuthKeyChange);

                    AuditEventContextChangeItem authorizationAuthTypeChange = new AuditEventContextChangeItem();
                    authorizationAuthTypeChange.setKey("AUTHORIZATION_" + i + "_AUTHTYPE");
                    authorizationAuthTypeChange.setNewValue(authorization.getAuthType());
                    insertChanges.add(authorizationAuthTypeChange);

                    AuditEventContextChangeItem authorizationDatasourceChange = new AuditEventContextChangeItem();
                    authorizationDatasourceChange.setKey("AUTHORIZATION_" + i + "_DATASOURCE");
                    authorizationDatasourceChange.setNewValue(authorization.getDataSourceName());
                    insertChanges.add(authorizationDatasourceChange);
                    i++;
                }

            }
        }

        // Example: with an authentication and two authorizations the list has 4 + 1 + 8 = 13
        // items, of which AuditEventBuilder puts three in the detail slots and ten in extended
        // details.
        return insertChanges;
    }

}
