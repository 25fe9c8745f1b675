/*
 * Builds a flat view of a Process and the User who started it. The two-argument constructor copies
 * id, name, start and end time, status and phase from the process, and the login from the user.
 * The empty constructor is for setter-based binding and leaves every field null.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.domain.Process;
import com.mivirel.reporting.domain.security.User;

import java.io.Serializable;
import java.util.Date;

/**
 * A previous run of a job; owner is the login of the user who started it.
 */
public class SchedulesDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private Date startTime;
	private Date endTime;
	/**
	 * Status and phase are separate strings, copied unchanged; nothing here keeps them consistent
	 * with each other.
	 */
	private String status;
	private String phase;
	private String owner;

	public SchedulesDTO() {
	}

	/**
	 * Neither argument may be null, since both are dereferenced at once. Each value is copied as
	 * its getter returns it, null included, so an endTime of null stays null here.
	 */
	public SchedulesDTO(Process process, User user) {
		this.id = process.getId();
		this.name = process.getName();
		this.startTime = process.getStartTime();
		this.endTime = process.getEndTime();
		this.status = process.getStatus();
		this.phase = process.getPhase();
		this.owner = user.getLogin();
	}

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

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPhase() {
		return phase;
	}

	public void setPhase(String phase) {
		this.phase = phase;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}
