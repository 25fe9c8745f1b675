/*
 * An e-mail rule attached to a process. When the process ends with the matching condition, a
 * message goes to the listed addresses and users. On reading, JSON properties this class lacks are
 * ignored. On writing, null fields are left out, so an unset recipient or text is simply absent.
 */
package com.mivirel.reporting.schedule.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.mivirel.reporting.schedule.enums.ConditionType;

import java.util.List;

/**
 * An e-mail sent when a process ends with the given condition (success, failure, warning,
 * skipped), to the listed addresses and users.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Notification extends OrbitProcessParent {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the one condition stored here selects this notification. A rule for several outcomes
	 * needs one Notification per condition.
	 */
	private ConditionType conditionType;
	/**
	 * Each recipient kind (to, cc, bcc) is a single string, not a list. Splitting it into
	 * addresses is up to the code that sends the mail.
	 */
	private String toUsers;
	private String ccUsers;
	private String bccUsers;
	private String emailSubject;
	private String emailBody;
	private String message;
	/**
	 * Addresses and user names are held in two forms: this single string and the users list below.
	 * Nothing here keeps the two in step.
	 */
	private String usersEmails;
	private List<String> users;

	public ConditionType getConditionType() {
		return conditionType;
	}

	public void setConditionType(ConditionType conditionType) {
		this.conditionType = conditionType;
	}

	public String getToUsers() {
		return toUsers;
	}

	public void setToUsers(String toUsers) {
		this.toUsers = toUsers;
	}

	public String getCcUsers() {
		return ccUsers;
	}

	public void setCcUsers(String ccUsers) {
		this.ccUsers = ccUsers;
	}

	public String getBccUsers() {
		return bccUsers;
	}

	public void setBccUsers(String bccUsers) {
		this.bccUsers = bccUsers;
	}

	public String getEmailSubject() {
		return emailSubject;
	}

	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}

	public String getEmailBody() {
		return emailBody;
	}

	public void setEmailBody(String emailBody) {
		this.emailBody = emailBody;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUsersEmails() {
		return usersEmails;
	}

	public void setUsersEmails(String usersEmails) {
		this.usersEmails = usersEmails;
	}

	/**
	 * This returns the stored list itself, so changes made through it change this notification.
	 */
	public List<String> getUsers() {
		return users;
	}

	public void setUsers(List<String> users) {
		this.users = users;
	}
}
