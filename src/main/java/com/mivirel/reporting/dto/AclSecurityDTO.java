/*
 * Serializable holder pairing a MetaObject with a boolean array of access flags. The array is
 * stored and returned as the same reference, so a caller that changes it changes this object's
 * copy too.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.domain.metaobjects.business.MetaObject;

import java.io.Serializable;

public class AclSecurityDTO implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private MetaObject metaObject;
	private boolean[] accessPermissions;
	
	public MetaObject getMetaObject() {
		return metaObject;
	}
	
	public void setMetaObject(MetaObject metaObject) {
		this.metaObject = metaObject;
	}
	
	public boolean[] getAccessPermissions() {
		return accessPermissions;
	}
	
	public void setAccessPermissions(boolean[] accessPermissions) {
		this.accessPermissions = accessPermissions;
	}
	
}
