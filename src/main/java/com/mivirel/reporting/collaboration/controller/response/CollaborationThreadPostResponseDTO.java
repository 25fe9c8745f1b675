/*
 * Response shape for one collaboration thread post. It holds the comment text, file metadata
 * (name, type and icon class), an attribute given by id, data, enum type and a free-form property
 * map, authorship and ownership flags, a snapshot id, voting state and a nested
 * ParentPostResponseDTO. Every member is a plain getter/setter pair, so the caller fills each
 * value. Defaults differ: attributeProps starts as an empty HashMap, while votingValues and parent
 * start null.
 */
package com.mivirel.reporting.collaboration.controller.response;

import com.mivirel.reporting.collaboration.enums.CollaborationThreadPostTypes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollaborationThreadPostResponseDTO extends BaseCollaborationResponseDTO {

	/**
	 * Pins the Java serialization version id, so it does not change when the class is recompiled.
	 */
	private static final long serialVersionUID = 1L;
	private String attributeData;
	private Long attributeId;
	/**
	 * Starts as an empty mutable map, so callers can put entries without a null check;
	 * setAttributeProps replaces the whole map and can set null.
	 */
	private Map<String, Object> attributeProps = new HashMap<String, Object>();
	/**
	 * Enum-typed, unlike postType and postAuthorType, which are free strings.
	 */
	private CollaborationThreadPostTypes attributeType;
	private String comments;
	private String fileName;
	private String fileType;
	private String iconCls;
	/**
	 * Primitive flags such as this one and the voting flags default to false when never set.
	 */
	private boolean owner;
	private String postType;
	/**
	 * Boxed, so it stays null until set, unlike the primitive flags.
	 */
	private Long postedDate;
    private String postAuthorType;
	private Long snapshotId;
	private boolean votingActive;
	/**
	 * Unlike attributeProps this list starts null, so readers must handle a missing list.
	 */
	private List<VotingValueResponseDTO> votingValues;
	private boolean votingEditable;
	
	/**
	 * Nested summary of another post, null unless a caller sets it.
	 */
	private ParentPostResponseDTO parent;
	
	public String getAttributeData() {
		return attributeData;
	}
	public Long getAttributeId() {
		return attributeId;
	}
	/**
	 * Returns the live map, not a copy, so a caller's edits change this object.
	 */
	public Map<String, Object> getAttributeProps() {
		return attributeProps;
	}
	public CollaborationThreadPostTypes getAttributeType() {
		return attributeType;
	}
	public String getComments() {
		return comments;
	}
	public String getFileName() {
		return fileName;
	}
	public String getFileType() {
		return fileType;
	}
	public String getIconCls() {
		return iconCls;
	}
	public String getPostType() {
		return postType;
	}
	public Long getSnapshotId() {
		return snapshotId;
	}
	/**
	 * Boolean getters use the is prefix, so bean-based mappers expose the properties as owner,
	 * votingActive and votingEditable.
	 */
	public boolean isOwner() {
		return owner;
	}
	public void setAttributeData(String attributeData) {
		this.attributeData = attributeData;
	}
	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}
	public void setAttributeProps(Map<String, Object> attributeProps) {
		this.attributeProps = attributeProps;
	}
	public void setAttributeType(CollaborationThreadPostTypes attributeType) {
		this.attributeType = attributeType;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}
	public void setOwner(boolean owner) {
		this.owner = owner;
	}
	public void setPostType(String postType) {
		this.postType = postType;
	}
	public void setSnapshotId(Long snapshotId) {
		this.snapshotId = snapshotId;
	}
	public boolean isVotingActive() {
		return votingActive;
	}
	public void setVotingActive(boolean votingActive) {
		this.votingActive = votingActive;
	}
	public List<VotingValueResponseDTO> getVotingValues() {
		return votingValues;
	}
	public void setVotingValues(List<VotingValueResponseDTO> votingValues) {
		this.votingValues = votingValues;
	}
	public String getPostAuthorType() {
		return postAuthorType;
	}
	public void setPostAuthorType(String postAuthorType) {
		this.postAuthorType = postAuthorType;
	}
	public ParentPostResponseDTO getParent() {
		return parent;
	}
	public void setParent(ParentPostResponseDTO parent) {
		this.parent = parent;
	}
	public boolean isVotingEditable() {
		return votingEditable;
	}
	public void setVotingEditable(boolean votingEditable) {
		this.votingEditable = votingEditable;
	}
	
	public Long getPostedDate() {
		return postedDate;
	}

	public void setPostedDate(Long postedDate) {
		this.postedDate = postedDate;
	}
}
