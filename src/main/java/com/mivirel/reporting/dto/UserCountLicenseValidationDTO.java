/*
 * Collects the results of a user count check: user names in three groups, error messages and a
 * timestamp.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

public class UserCountLicenseValidationDTO  implements Serializable{
	
	private static final long serialVersionUID = 1L;
	/**
	 * All four collections start null and are stored by reference, so callers must check for null
	 * before iterating.
	 */
	private Collection<String> devUsers;
	private Collection<String> superUsers;
	private Collection<String> endUsers;
	private Collection<String> errorMessages;
	/**
	 * Set when the object is created; setValidationDate replaces it.
	 */
	private Date validationDate = new Date();
	
	
	public Collection<String> getDevUsers() {
		return devUsers;
	}
	public void setDevUsers(Collection<String> devUsers) {
		this.devUsers = devUsers;
	}
	public Collection<String> getSuperUsers() {
		return superUsers;
	}
	public void setSuperUsers(Collection<String> superUsers) {
		this.superUsers = superUsers;
	}
	public Collection<String> getEndUsers() {
		return endUsers;
	}
	public void setEndUsers(Collection<String> endUsers) {
		this.endUsers = endUsers;
	}
	public Collection<String> getErrorMessages() {
		return errorMessages;
	}
	public void setErrorMessages(Collection<String> errorMessages) {
		this.errorMessages = errorMessages;
	}
	public Date getValidationDate() {
		return validationDate;
	}
	public void setValidationDate(Date validationDate) {
		this.validationDate = validationDate;
	}
	
	
}
