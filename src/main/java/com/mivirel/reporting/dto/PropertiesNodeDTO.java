/*
 * Holds one node of a metadata tree: display text, tooltip, icon class and raw property maps, with
 * children attached through addChildren. The six-argument constructor reads the localized name and
 * description. When asked to load properties, it also pads missing locales, keeps the maps and
 * picks an icon class from the object type code, and for some codes from the field and data type
 * in the properties. Setters let a caller fill or replace any of this afterward.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.FieldType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocaleType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertiesNodeDTO {

	private Long id;
	private String text;
	private String qtip;
	private Integer nodeType;
	private String objectKey;
	/**
	 * Starts as an empty map, so a node built with the no-argument or two-argument constructor
	 * returns an empty, non-null map from getProperties.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();
	private Map<String, Object> parentMOProperties = null;
	private Map<String, Object> previousProperties = null;
	private Map<String, Object> childProperties = null;
	/**
	 * Stays null until addChildren or setChildren is called, so readers must handle a null list.
	 */
	private List<PropertiesNodeDTO> children = null;
	private boolean leaf = false;
	private boolean expanded;
	private String iconCls;
	private String parentMetaObject;

	public PropertiesNodeDTO() {
	}
	
	/**
	 * Falls back to the text style, then reads the "ft" and "datatype" entries. A FACT field or
	 * DECIMAL type gets the hashtag style first, a non-fact INTEGER gets the number style, and
	 * DATE and DATETIME get date styles. Missing keys read as null and match nothing; a value of
	 * another type throws ClassCastException.
	 */
	private void setStyles(Map<String, Object> props){
		iconCls = "ORBIT-Icons orb-text data-text-style"; //default
		if (props != null) {
			// Facts and decimals get the currency icon
			if ( (FieldType)props.get("ft") == FieldType.FACT || (DataType)props.get("datatype") == DataType.DECIMAL){
				iconCls = "ORBIT-Icons orb-hashtag data-currency-style";
			}else if ((DataType)props.get("datatype") == DataType.DECIMAL || (DataType)props.get("datatype") == DataType.INTEGER){
				iconCls = "ORBIT-Icons orb-number data-number-style";
			}else if ((DataType)props.get("datatype") == DataType.DATE){
				iconCls = "ORBIT-Icons orb-date data-date-style";
			}else if ((DataType)props.get("datatype") == DataType.DATETIME){
				iconCls = "ORBIT-Icons orb-timestamp data-date-style";
			}
		}
	}

	/**
	 * Only text and qtip are set, because loadProperties is null; the given map is not kept, so
	 * properties stays the field's empty map.
	 */
	public PropertiesNodeDTO(Long id, Map<String, Object> properties) {
		this.id = id;
		initializeNameAndDescription(properties, null, null, -1, null);
	}

	/**
	 * Takes the display text from the plain String under "label" rather than a localized name, and
	 * stores both maps as given; properties must not be null.
	 */
	public PropertiesNodeDTO(Long id, Map<String, Object> properties, Map<String, Object> childProperties, boolean loadParentMetaObject) {
		this.id = id;
		this.text = (String) properties.get("label");
		
		this.properties = properties;
		this.childProperties = childProperties;
	}
	

	public PropertiesNodeDTO(Long id, Map<String, Object> properties, Map<String, Object> childProperties, String loadProperties, int objType, List<LocaleType> locales) {
		this.id = id;
		initializeNameAndDescription(properties, childProperties, loadProperties, objType, locales);
	}
	

	/**
	 * The "name" entry must be a non-null LocalizedString or this throws; "description" may be
	 * absent, leaving qtip null.
	 */
	private void initializeNameAndDescription(Map<String, Object> properties, Map<String, Object> childProperties, String loadProperties, int objType, List<LocaleType> locales) {
		this.text = ((LocalizedString) properties.get("name")).getDefaultLocaleString();
		this.qtip = properties.get("description") != null? ((LocalizedString) properties.get("description")).getDefaultLocaleString(): null;
		
		if ("Y".equals(loadProperties)) {
			// With two or more locales, each locale code missing from the name or description gets
			// an empty string, so the name object inside properties is changed in place.
			if (locales != null && locales.size() > 1) {
				LocalizedString nameMap = ((LocalizedString) properties.get("name"));
				LocalizedString descMap = ((LocalizedString) properties.get("description"));
				descMap = descMap == null ? new LocalizedString() : descMap;
				
				for (LocaleType localeType : locales) {
					if (!nameMap.getLocales().contains(localeType.getCode())) {
						nameMap.setString(localeType.getCode(), "");
					}
					if (!descMap.getLocales().contains(localeType.getCode())) {
						descMap.setString(localeType.getCode(), "");
					}
				}
			}
			this.properties = properties;
			this.childProperties = childProperties;
			
			// Reads the id field, so callers assign it before calling this. Icons are set only for
			// positive ids or -100; a null id throws when unboxed.
			if (id > 0L || id == -100L) {
				// Codes 5, 15 and 8 take the icon from the properties, e.g. objType 8 with
				// datatype DATE on a non-fact field gives "ORBIT-Icons orb-date data-date-style".
				// Codes 9, 10, 11, 4 and 7 get fixed icons; other codes leave iconCls null.
				switch (objType) {
				case 5:
				case 15:
					setStyles(properties);
					break;
				case 8:
					setStyles(properties);
					break;
					
				case 9:
					this.iconCls ="x-fa fa-diamond";
					break;
				case 10:
					this.iconCls ="x-fa fa-cube";
					break;
				case 11:
					this.iconCls ="x-fa fa-cube";
					break;
				case 4:
					this.iconCls = "x-fa fa-table";
					break;	
				case 7:
					this.iconCls = "x-fa fa-columns";
					break;
				}
			}
		}
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getQtip() {
		return qtip;
	}

	public void setQtip(String qtip) {
		this.qtip = qtip;
	}
	
	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}



	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public Map<String, Object> getChildProperties() {
		return childProperties;
	}

	public void setChildProperties(Map<String, Object> childProperties) {
		this.childProperties = childProperties;
	}

	public List<PropertiesNodeDTO> getChildren() {
		return children;
	}

	/**
	 * Creates the list on first use, so after setChildren(null) the next call starts a fresh list.
	 */
	public void addChildren(PropertiesNodeDTO propertiesNodeDTO) {
		if (children == null)
			children = new ArrayList<>();
		children.add(propertiesNodeDTO);
	}
	
	public void setChildren(List<PropertiesNodeDTO> children) {
		this.children = children;
	}

	public String getIconCls() {
		return iconCls;
	}

	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}


	public Integer getNodeType() {
		return nodeType;
	}

	public void setNodeType(Integer nodeType) {
		this.nodeType = nodeType;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public String getParentMetaObject() {
		return parentMetaObject;
	}

	public void setParentMetaObject(String parentMetaObject) {
		this.parentMetaObject = parentMetaObject;
	}

	public Map<String, Object> getParentMOProperties() {
		return parentMOProperties;
	}

	public void setParentMOProperties(Map<String, Object> parentMOProperties) {
		this.parentMOProperties = parentMOProperties;
	}

	public Map<String, Object> getPreviousProperties() {
		return previousProperties;
	}

	public void setPreviousProperties(Map<String, Object> previousProperties) {
		this.previousProperties = previousProperties;
	}

}
