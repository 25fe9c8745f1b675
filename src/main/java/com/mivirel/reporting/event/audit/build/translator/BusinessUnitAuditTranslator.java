/*
 * Turns a before-and-after pair of tenants into an audit event context whose change list names
 * each field that differs. The constructor derives the change type from which tenants are present.
 * prepareContext passes that type and both tenants to getTenantChanges, and only the UPDATE case
 * reaches the field-by-field comparison in getUpdatedTenantChanges; inserts and deletes carry an
 * empty change list. Action, actor and message come from inherited fields, and actor is not
 * assigned in this class.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BusinessUnitAuditTranslator extends AuditTranslator{

	/**
	 * Both tenants are stored as passed in; either may be null, and which one is null decides the
	 * change type.
	 */
	Tenant oldTenant;
	Tenant newTenant;
	
	/**
	 * Keys written into each change item so the audit record names the changed field; for example,
	 * a short-name change is recorded under name_key.
	 */
	private static final String NAME = "name";
	private static final String NAME_KEY = "name_key";
	private static final String DESCRIPTION = "description";	
	private static final String ADMIN_EMAIL = "admin_email";
	private static final String STAGING_DB = "staging_db";
	private static final String BANNER_TEXT = "banner_text";
	private static final String COPYRIGHT_TEXT = "copyright_text";
	private static final String LOGO = "logo";
	
	public BusinessUnitAuditTranslator(AuditActionType action, Tenant newTenant, Tenant oldTenant) {
		this.action = action;
		
		// A new tenant with no old one is an insert, both present is an update, and only an old
		// one is a delete. With both null no branch runs and changeType is not assigned here.
		if(oldTenant==null && newTenant!=null){
			this.changeType = AuditChangeType.INSERT;
		} else if(newTenant!=null){
			this.changeType = AuditChangeType.UPDATE;
		} else if(oldTenant!=null){
			this.changeType = AuditChangeType.DELETE;
		}
		
		this.oldTenant=oldTenant;
		this.newTenant=newTenant;
	}

	
	@Override
	public EventContext prepareContext() {
		AuditEventContext actx = new AuditEventContext();
		// The change list is built from the stored change type, so the type chosen in the
		// constructor decides whether any items appear.
		actx.setChanges(getTenantChanges(this.changeType, this.oldTenant, this.newTenant));
		actx.setActionType(this.action);
		actx.setActor(this.actor);
		actx.setMessage(this.message);
		actx.setChangeType(this.changeType);
		return actx;
	}

	private List<AuditEventContextChangeItem> getTenantChanges(AuditChangeType changeType, Tenant oldTenant, Tenant newTenant) {
		List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
		// Only updates are compared; an INSERT or DELETE returns the empty list created above.
		if( changeType.equals(AuditChangeType.UPDATE) ){
			return getUpdatedTenantChanges( oldTenant, newTenant );
		}
		
		return changes;
	}

	private List<AuditEventContextChangeItem> getUpdatedTenantChanges(Tenant oldTenant, Tenant newTenant) {
		List<AuditEventContextChangeItem> updateChanges = new ArrayList<AuditEventContextChangeItem>();
		
		// Name, short name and admin email are compared by calling equals on the old tenant's
		// value, so those must be non-null on the old side; a null new value counts as a change.
		if(!oldTenant.getName().equals(newTenant.getName())){
			AuditEventContextChangeItem editName = new AuditEventContextChangeItem();
			editName.setKey(NAME);
			editName.setOldValue( oldTenant.getName() );
			editName.setNewValue( newTenant.getName() );	
			updateChanges.add(editName);
		}
		
		if(!oldTenant.getShortName().equals(newTenant.getShortName())){
			AuditEventContextChangeItem editShortName = new AuditEventContextChangeItem();
			editShortName.setKey(NAME_KEY);
			editShortName.setOldValue( oldTenant.getShortName() );
			editShortName.setNewValue( newTenant.getShortName() );	
			updateChanges.add(editShortName);
		}
		
		// The optional fields may be null on either side. A field going from null to a value, or
		// from a value to null, produces an item.
		if(!Objects.equals(oldTenant.getDescription(), newTenant.getDescription()) ){
			AuditEventContextChangeItem editDescription = new AuditEventContextChangeItem();
			editDescription.setKey(DESCRIPTION);
			editDescription.setOldValue( oldTenant.getDescription() );
			editDescription.setNewValue( newTenant.getDescription() );	
			updateChanges.add(editDescription);
		}
		
		if(!oldTenant.getAdminEmail().equals(newTenant.getAdminEmail())){
			AuditEventContextChangeItem editAdminEmail = new AuditEventContextChangeItem();
			editAdminEmail.setKey(ADMIN_EMAIL);
			editAdminEmail.setOldValue( oldTenant.getAdminEmail() );
			editAdminEmail.setNewValue( newTenant.getAdminEmail() );	
			updateChanges.add(editAdminEmail);
		}
		
		if(!Objects.equals(oldTenant.getStagingDatasourceKey(), newTenant.getStagingDatasourceKey())){
			AuditEventContextChangeItem editStagingDB = new AuditEventContextChangeItem();
			editStagingDB.setKey(STAGING_DB);
			editStagingDB.setOldValue( oldTenant.getStagingDatasourceKey() );
			editStagingDB.setNewValue( newTenant.getStagingDatasourceKey() );	
			updateChanges.add(editStagingDB);
		}
		
		if(!Objects.equals(oldTenant.getBannerText(), newTenant.getBannerText())){
			AuditEventContextChangeItem editBannerText = new AuditEventContextChangeItem();
			editBannerText.setKey(BANNER_TEXT);
			editBannerText.setOldValue( oldTenant.getBannerText() );
			editBannerText.setNewValue( newTenant.getBannerText() );	
			updateChanges.add(editBannerText);
		}
		
		if(!Objects.equals(oldTenant.getCopyrightText(), newTenant.getCopyrightText())){
			AuditEventContextChangeItem editCopyRightText = new AuditEventContextChangeItem();
			editCopyRightText.setKey(COPYRIGHT_TEXT);
			editCopyRightText.setOldValue( oldTenant.getCopyrightText() );
			editCopyRightText.setNewValue( newTenant.getCopyrightText() );	
			updateChanges.add(editCopyRightText);
		}
		// The logo objects are compared by content, but the item records the logo paths.
		if(oldTenant.getLogo()!=null && !Objects.deepEquals(oldTenant.getLogo(), newTenant.getLogo())){
			AuditEventContextChangeItem editLogoPath= new AuditEventContextChangeItem();
			editLogoPath.setKey(LOGO);
			editLogoPath.setOldValue(oldTenant.getLogoPath());
			editLogoPath.setNewValue(newTenant.getLogoPath());	
			updateChanges.add(editLogoPath);
		}	
		return updateChanges;
	}


}
