/*
 * Response shape for a snapshot: name, description, an image string with its type, flags for
 * association, removability and status, and a free-form property map. The id-free status accessors
 * override ones declared by the base response and store the value in this class's own field.
 */
package com.mivirel.reporting.collaboration.controller.response;

import java.util.HashMap;
import java.util.Map;

public class SnapshotResponseDTO extends BaseCollaborationResponseDTO {

	/**
	 * Pins the serialization version id across recompiles.
	 */
	private static final long serialVersionUID = 1L;

	private String description;
	private String image;
	private String imageType;
	private String name;
	
	/**
	 * Primitive flags, so each reads false until set.
	 */
	private boolean associated;
	private boolean removable;
	/**
	 * Backs the overridden isStatus and setStatus, so the status is kept here rather than in base
	 * storage.
	 */
	private boolean status;
	
	/**
	 * Non-null empty map until setAttributeProps replaces it.
	 */
	private Map<String, Object> attributeProps = new HashMap<String, Object>();
	
	public Map<String, Object> getAttributeProps() {
		return attributeProps;
	}
	public void setAttributeProps(Map<String, Object> attributeProps) {
		this.attributeProps = attributeProps;
	}
	
	public String getDescription() {
		return description;
	}
	public String getImage() {
		return image;
	}
	public String getImageType() {
		return imageType;
	}
	public String getName() {
		return name;
	}
	public boolean isAssociated() {
		return associated;
	}
	public boolean isRemovable() {
		return removable;
	}
	@Override
	public boolean isStatus() {
		return status;
	}
	public void setAssociated(boolean associated) {
		this.associated = associated;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public void setImageType(String imageType) {
		this.imageType = imageType;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setRemovable(boolean removable) {
		this.removable = removable;
	}
	@Override
	public void setStatus(boolean status) {
		this.status = status;
	}
	
}
