/*
 * Carries a thread id plus two arrays of collaborator user ids, one to add and one to remove, for
 * a thread membership update.
 */
package com.mivirel.reporting.collaboration.controller.request;

public class UpdateCollaborationThreadRequestDTO extends BaseCollaborationRequestDTO {

	/**
	 * Both arrays are stored and returned as the same array objects given, and stay null when
	 * omitted.
	 */
	private Long[] addCollabUsers;
	private Long[] removeCollabUsers;
	private Long threadId;
	
	public Long[] getAddCollabUsers() {
		return addCollabUsers;
	}
	public void setAddCollabUsers(Long[] addCollabUsers) {
		this.addCollabUsers = addCollabUsers;
	}
	
	public Long[] getRemoveCollabUsers() {
		return removeCollabUsers;
	}
	public void setRemoveCollabUsers(Long[] removeCollabUsers) {
		this.removeCollabUsers = removeCollabUsers;
	}
	public Long getThreadId() {
		return threadId;
	}

	public void setThreadId(Long threadId) {
		this.threadId = threadId;
	}
	
}
