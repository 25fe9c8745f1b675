/*
 * Describes one user in collaboration responses: login, email, first and last name, and a
 * removable flag on top of the inherited base fields.
 */
package com.mivirel.reporting.collaboration.controller.response;

public class CollaborationUserResponseDTO extends BaseCollaborationResponseDTO {

	private static final long serialVersionUID = 1L;

	private String login;
	private String email;
	private String firstName;
	private String lastName;
	/**
	 * false unless set, so an unset user is shown as not removable.
	 */
	private boolean removable;

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public boolean isRemovable() {
		return removable;
	}

	public void setRemovable(boolean removable) {
		this.removable = removable;
	}
}
