package com.mivirel.reporting.publisher.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One part of a published output (a table, an image or a whole dashboard), with its place on the
 * dashboard grid. The portlet type tells TemplateEngineService which template renders the part;
 * it is null for models that are not parts (dashboards, columns).
 */
public class PublishModel implements IPublishModel {

	private static final long serialVersionUID = 1L;

	public enum PortletType {
		TABLE, IMAGE
	}

	private PortletType portletType;
	private String name;
	private String header;
	private String businessUnitName;
	private int width;
	private int height;
	private int col;
	private int row;
	private Map<String, Object> properties = new HashMap<>();

	public PublishModel() {
	}

	protected PublishModel(PortletType portletType) {
		this.portletType = portletType;
	}

	public PortletType getPortletType() {
		return portletType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getBusinessUnitName() {
		return businessUnitName;
	}

	public void setBusinessUnitName(String businessUnitName) {
		this.businessUnitName = businessUnitName;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}
}
