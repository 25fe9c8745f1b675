/*
 * Plain mutable holder: each field has a getter and a setter, none of which check or convert
 * anything, so every field stays null until it is set.
 */
package com.mivirel.reporting.externalplugin.controller.response;

import java.util.Date;
import java.util.Map;

/**
 * An external plugin as listed to the client; createdBy is the owner's login.
 */
public class ExternalPluginResponseDTO {

	private Long id;
	private String name;
	private String description;
	private String createdBy;
	/**
	 * The setter keeps the Date it is given rather than a copy, so a caller that later changes
	 * that Date changes this one too.
	 */
	private Date createdDate;
	private String attachmentName;
	private String attachmentType;
	/**
	 * The map is stored and returned as the same instance, so entries a caller adds or removes
	 * through the getter show up in this object.
	 */
	private Map<String, Object> attributeProps;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public String getAttachmentName() {
		return attachmentName;
	}

	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

	public String getAttachmentType() {
		return attachmentType;
	}

	public void setAttachmentType(String attachmentType) {
		this.attachmentType = attachmentType;
	}

	public Map<String, Object> getAttributeProps() {
		return attributeProps;
	}

	public void setAttributeProps(Map<String, Object> attributeProps) {
		this.attributeProps = attributeProps;
	}
}
