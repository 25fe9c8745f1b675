/*
 * Holds a dashboard group's id, name, description and its ordered parts. The parts list can be
 * built up one part at a time through addChild, or replaced whole with setParts. Jackson skips
 * unknown JSON properties when it reads a group.
 */
package com.mivirel.reporting.dto.dashboard;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a dashboard and the parts placed on it. The list starts empty; addChild appends.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientDashboardGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long groupId;
	private String name;
	private String description;
	private List<ClientDashboardPart> parts = new ArrayList<ClientDashboardPart>();

	public void addChild(ClientDashboardPart part) {
		parts.add(part);
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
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

	/**
	 * Returns the live list, so a change made through it changes this group.
	 */
	public List<ClientDashboardPart> getParts() {
		return parts;
	}

	/**
	 * Keeps the passed list itself, so passing null makes a later addChild throw
	 * NullPointerException.
	 */
	public void setParts(List<ClientDashboardPart> parts) {
		this.parts = parts;
	}

}
