/*
 * Carries the outcome of one data node's refresh as a serializable bean: which node, the message,
 * when it started and ended, its status and refresh type. It is built either empty and filled
 * through setters, or in one step with the six-argument constructor. No method checks or derives
 * anything.
 */
package com.mivirel.reporting.dataset.nodes;

import java.io.Serializable;
import java.util.Date;

/**
 * The refresh of one data node in a dataset build.
 */
public class DatasetRefreshHistoryDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String message;
	/**
	 * The constructor and setters store the caller's Date objects as given, so a later change to a
	 * passed Date also shows in this DTO.
	 */
	private Date startTime;
	private Date endTime;
	private String status;
	private String refreshType;

	public DatasetRefreshHistoryDTO() {
	}

	/**
	 * Four of the six arguments are Strings, so swapping name, message, status or refreshType
	 * still compiles.
	 */
	public DatasetRefreshHistoryDTO(String name, String message, Date startTime, Date endTime, String status,
			String refreshType) {
		this.name = name;
		this.message = message;
		this.startTime = startTime;
		this.endTime = endTime;
		this.status = status;
		this.refreshType = refreshType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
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

	public String getRefreshType() {
		return refreshType;
	}

	public void setRefreshType(String refreshType) {
		this.refreshType = refreshType;
	}
}
