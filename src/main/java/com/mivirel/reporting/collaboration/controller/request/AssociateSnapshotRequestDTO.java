/*
 * Carries an id plus two arrays of thread ids, one under collabThreads and one under
 * removedCollabThreads, for a snapshot–thread association request.
 */
package com.mivirel.reporting.collaboration.controller.request;

public class AssociateSnapshotRequestDTO extends BaseCollaborationRequestDTO {

	/**
	 * Backs the overridden getId and setId below, so the id is kept in this subclass rather than
	 * in base storage.
	 */
	private Long id;
	/**
	 * Arrays are stored and returned as given, not copied, and stay null when omitted.
	 */
	private Long[] collabThreads;
	private Long[] removedCollabThreads;

	public Long[] getCollabThreads() {
		return collabThreads;
	}

	public void setCollabThreads(Long[] collabThreads) {
		this.collabThreads = collabThreads;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Long[] getRemovedCollabThreads() {
		return removedCollabThreads;
	}

	public void setRemovedCollabThreads(Long[] removedCollabThreads) {
		this.removedCollabThreads = removedCollabThreads;
	}

}
