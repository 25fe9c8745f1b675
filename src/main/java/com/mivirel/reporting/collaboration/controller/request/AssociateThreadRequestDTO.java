/*
 * Carries an id plus two arrays of snapshot ids, one to associate and one to remove, for a
 * thread–snapshot association request.
 */
package com.mivirel.reporting.collaboration.controller.request;

public class AssociateThreadRequestDTO extends BaseCollaborationRequestDTO {

	/**
	 * Backs the overridden getId and setId, so the id lives in this subclass.
	 */
	private Long id;
	/**
	 * Both arrays stay null when the body omits them.
	 */
	private Long[] snapshots;
	private Long[] removedSnapshots;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Long[] getSnapshots() {
		return snapshots;
	}

	public void setSnapshots(Long[] snapshots) {
		this.snapshots = snapshots;
	}

	public Long[] getRemovedSnapshots() {
		return removedSnapshots;
	}

	public void setRemovedSnapshots(Long[] removedSnapshots) {
		this.removedSnapshots = removedSnapshots;
	}

}
