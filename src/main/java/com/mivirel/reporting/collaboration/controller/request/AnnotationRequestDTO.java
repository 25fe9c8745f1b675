/*
 * Request body shared by the annotation calls. It adds a thread id, a snapshot id, a list of
 * collaborator user ids to filter by and an Action to the fields of BaseCollaborationRequestDTO,
 * and the save and remove annotation requests extend it.
 */
package com.mivirel.reporting.collaboration.controller.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.collaboration.enums.Action;

import java.util.List;

/**
 * Jackson skips JSON properties this class does not declare instead of failing the whole request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnnotationRequestDTO extends BaseCollaborationRequestDTO {

	private Long threadId;
	private Long snapshotId;
	/**
	 * Starts null and stays null when the body omits it, since nothing here defaults it to an
	 * empty list.
	 */
	private List<Long> filterCollabUserIds;
	private Action action;
	
	
	public Long getThreadId() {
		return threadId;
	}
	public void setThreadId(Long threadId) {
		this.threadId = threadId;
	}
	public Long getSnapshotId() {
		return snapshotId;
	}
	public void setSnapshotId(Long snapshotId) {
		this.snapshotId = snapshotId;
	}
	public List<Long> getFilterCollabUserIds() {
		return filterCollabUserIds;
	}
	public void setFilterCollabUserIds(List<Long> filterCollabUserIds) {
		this.filterCollabUserIds = filterCollabUserIds;
	}
	public Action getAction() {
		return action;
	}
	public void setAction(Action action) {
		this.action = action;
	}
	
}
