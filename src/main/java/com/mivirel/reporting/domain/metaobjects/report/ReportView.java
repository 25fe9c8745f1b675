/*
 * Persists a user's saved view of a report: the user and report it belongs to, its name, a default
 * flag and an open-ended preferences map kept in one column. It has its own generated id rather
 * than joining a meta-object table, and extends AbstractAuditingEntity.
 */
package com.mivirel.reporting.domain.metaobjects.report;

import com.mivirel.reporting.domain.AbstractAuditingEntity;

import java.io.Serializable;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * End-user defined report preferences or 'View' entity, persisting the configuration 
 * built for a report.  
 */
@Entity
@Table(name = "orb_report_view")
public class ReportView extends AbstractAuditingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String PROMPT_VALUES = "promptValues";
	public static final String PREFERENCES = "colPreferences";

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;
	
	@Column(name = "user_id", nullable = false)
	private Long userId; 

	@Column(name = "report_id", nullable = false)
	private Long reportId;
	
	@Column(name = "name", nullable = false)
	private String name;

	/**
	 * The map starts empty and getPreferences hands out this same instance, so callers change the
	 * entity's state in place; the column is not nullable, so setPreferences must not be given
	 * null before saving.
	 */
	@Column(name = "preferences", nullable = false)
	private HashMap<String, Object> preferences = new HashMap<>();
	
	/**
	 * Boxed and nullable, so a view may be true, false or unset.
	 */
	@Column(name = "default_view")
	private Boolean defaultView;

	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	

	public Long getUserId() {
		return userId;
	}


	public void setUserId(Long userId) {
		this.userId = userId;
	}


	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public HashMap<String, Object> getPreferences() {
		return preferences;
	}


	public Boolean getDefaultView() {
		return defaultView;
	}

	public void setDefaultView(Boolean defaultView) {
		this.defaultView = defaultView;
	}
	
	public void setPreferences(HashMap<String, Object> preferences) {
		this.preferences = preferences;
	}

	/**
	 * Prints only the identifiers, leaving out the name, the preferences and the default flag.
	 */
	@Override
	public String toString() {
		return "ReportView [id=" + id + ", userId=" + userId + ", reportId=" + reportId + "]";
	}
	
}
