/*
 * Read-only view of an access token for the token lists. The full constructor takes the stored
 * fields plus the Report entity and keeps only its default-locale name, so the DTO holds no entity
 * reference. Each field also has a setter for binding.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.domain.metaobjects.report.Report;

import java.io.Serializable;
import java.util.Date;

/**
 * A report access token as the token lists show it, built by the AccessTokenRepository queries.
 * expired is worked out once, when the DTO is built: true when the expiry date has passed.
 */
public class AccessTokenDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private Long reportId;
	private String token;
	private Date createdDate;
	private Date expiry;
	private String user;
	private String reportName;
	private String description;
	private boolean expired;

	/**
	 * Leaves expired false and every other field null, for frameworks that fill the DTO through
	 * setters.
	 */
	public AccessTokenDTO() {
	}

	/**
	 * A null report gives a null reportName instead of failing. The expired check compares with
	 * the clock at construction using a strict before: with expiry yesterday expired is true, and
	 * with expiry next week or null it is false.
	 */
	public AccessTokenDTO(Long id, Long reportId, String token, Date createdDate, Date expiry, String user,
			Report report, String description) {
		this.id = id;
		this.reportId = reportId;
		this.token = token;
		this.createdDate = createdDate;
		this.expiry = expiry;
		this.user = user;
		this.reportName = report != null ? report.getDefaultLocaleName() : null;
		this.description = description;
		this.expired = expiry != null && expiry.before(new Date());
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Date getExpiry() {
		return expiry;
	}

	/**
	 * Does not recompute expired, so a later expiry set here leaves the value the constructor
	 * worked out; set both together.
	 */
	public void setExpiry(Date expiry) {
		this.expiry = expiry;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}
}
