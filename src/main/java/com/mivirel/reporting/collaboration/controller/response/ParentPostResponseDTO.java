/*
 * Summary of a parent post that CollaborationThreadPostResponseDTO holds in its parent field. It
 * carries the parent's message text and id, its attribute (data, id, enum type and property map),
 * and string post type, author type and file metadata. Many of these fields match the ones on the
 * post response itself, so a post can show its parent's details next to its own.
 */
package com.mivirel.reporting.collaboration.controller.response;

import com.mivirel.reporting.collaboration.enums.CollaborationThreadPostTypes;

import java.util.HashMap;
import java.util.Map;

public class ParentPostResponseDTO extends BaseCollaborationResponseDTO {

    /**
     * Pins the serialization version id, so it stays fixed across recompiles.
     */
    private static final long serialVersionUID = 1L;
	
	private String parentMessage;
	private Long parentMessageId;
	private String attributeData;
    private Long attributeId;
    /**
     * Initialized to an empty HashMap, so it is non-null until a setter replaces it.
     */
    private Map<String, Object> attributeProps = new HashMap<String, Object>();
    private CollaborationThreadPostTypes attributeType;
    
    /**
     * Five String fields in one declaration; each starts null and has its own getter and setter
     * below.
     */
    private String postType,postAuthorType,fileName,fileType,iconCls;

	public String getParentMessage() {
		return parentMessage;
	}
	public void setParentMessage(String parentMessage) {
		this.parentMessage = parentMessage;
	}
	public Long getParentMessageId() {
		return parentMessageId;
	}
	public void setParentMessageId(Long parentMessageId) {
		this.parentMessageId = parentMessageId;
	}
	public String getAttributeData() {
		return attributeData;
	}
	public void setAttributeData(String attributeData) {
		this.attributeData = attributeData;
	}
	public Long getAttributeId() {
		return attributeId;
	}
	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}
	/**
	 * Returns the stored map itself, so changes by the caller show up in this object.
	 */
	public Map<String, Object> getAttributeProps() {
		return attributeProps;
	}
	public void setAttributeProps(Map<String, Object> attributeProps) {
		this.attributeProps = attributeProps;
	}
	public CollaborationThreadPostTypes getAttributeType() {
		return attributeType;
	}
	public void setAttributeType(CollaborationThreadPostTypes attributeType) {
		this.attributeType = attributeType;
	}
	public String getPostType() {
		return postType;
	}
	public void setPostType(String postType) {
		this.postType = postType;
	}
	public String getPostAuthorType() {
		return postAuthorType;
	}
	public void setPostAuthorType(String postAuthorType) {
		this.postAuthorType = postAuthorType;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public String getIconCls() {
		return iconCls;
	}
	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}
	
}
