package com.mivirel.reporting.collaboration.controller.request;

/**
 * Fields every collaboration request carries. Login and user id are set by the controllers from the
 * logged-in user, not taken from the client.
 */
public class BaseCollaborationRequestDTO {

	private Long id;
	private String name;
	private String description;
	private String comments;
	private String login;
	private Long userId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
