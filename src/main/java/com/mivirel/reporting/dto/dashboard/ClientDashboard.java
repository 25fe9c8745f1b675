/*
 * Holds a dashboard as a tree: the dashboard at the root and its groups in an ordered list. The
 * properties map and the group list are created empty with each instance, so their getters return
 * null only after a setter put null there. JSON binding skips unknown fields. Audit values are
 * kept as user ids and Dates, with no logic here linking them to the other fields.
 */
package com.mivirel.reporting.dto.dashboard;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.dto.query.ClientQueryModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dashboard as exchanged with the client: its pages (dashboardGroups) of parts, the dashboard
 * settings in properties, and a query model whose constraints and parameters are shared by the
 * parts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientDashboard implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long reportId;
	private Long folderId;
	private String name;
	private String description;
	private String reportType;
	/**
	 * One query model for the whole dashboard, null until set.
	 */
	private ClientQueryModel clientQueryModel;
	/**
	 * Starts empty and is returned live.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();
	/**
	 * Starts empty; addChild appends to it.
	 */
	private List<ClientDashboardGroup> dashboardGroups = new ArrayList<ClientDashboardGroup>();
	/**
	 * createdBy and lastUpdatedBy are numeric user ids, boxed so they may be null.
	 */
	private Long createdBy;
	private Date creationDate;
	private Long lastUpdatedBy;
	private Date lastUpdateDate;

	/**
	 * Appends to whatever list is current, so the order of calls sets the group order. After
	 * setDashboardGroups(null) this throws NullPointerException, and if the list set was
	 * unmodifiable, for example one from List.of, it throws UnsupportedOperationException.
	 */
	public void addChild(ClientDashboardGroup group) {
		dashboardGroups.add(group);
	}

	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public Long getFolderId() {
		return folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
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

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public ClientQueryModel getClientQueryModel() {
		return clientQueryModel;
	}

	public void setClientQueryModel(ClientQueryModel clientQueryModel) {
		this.clientQueryModel = clientQueryModel;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * Replaces the whole map; passing null makes getProperties return null from then on.
	 */
	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public List<ClientDashboardGroup> getDashboardGroups() {
		return dashboardGroups;
	}

	/**
	 * Keeps the caller's list itself, so later addChild calls also change that list, and the
	 * caller's own changes show up here.
	 */
	public void setDashboardGroups(List<ClientDashboardGroup> dashboardGroups) {
		this.dashboardGroups = dashboardGroups;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Long getLastUpdatedBy() {
		return lastUpdatedBy;
	}

	public void setLastUpdatedBy(Long lastUpdatedBy) {
		this.lastUpdatedBy = lastUpdatedBy;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

}
