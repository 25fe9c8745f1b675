/*
 * Carries a custom chart widget between the web layer and storage. It holds library and CDN
 * settings, source and CSS code, icon data, axis names and a list of widget property definitions.
 * The constructors copy the plain arguments through the setters and split the comma-separated axis
 * text into an array. They read the name, description and property definitions out of the supplied
 * property map. The shorter constructor delegates to the full one with no chart source or CSS
 * code.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.report.CustomWidgetProperty;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;

public class CustomWidgetDTO implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private Long id;
	
	@NoHtmlScriptAllowed
	private String name;
	
	@NoHtmlScriptAllowed
	private String description;
	
	@NoHtmlScriptAllowed
	private String chartLibrary;
	
	@NoHtmlScriptAllowed
	private String cdnPath;
	
	private String chartSourceCode;
	
	@NoHtmlScriptAllowed
	private String cssCode;
	
	/**
	 * Defaults to custom only for the no-argument constructor; both other constructors overwrite
	 * it with the argument, even a null one.
	 */
	@NoHtmlScriptAllowed
	private String group = "custom";
	
	@NoHtmlScriptAllowed
	private String iconCls;
	
	@NoHtmlScriptAllowed
	private String base64Icon;
	
	@NoHtmlScriptAllowed
	private String iconFileName;
	
	/**
	 * Built from a comma-separated string in the constructor; stays null when that string is
	 * blank.
	 */
	private String[] axis;
	
	private Integer objVersion;
	
	@NoHtmlScriptAllowed
	private String marketPlaceWidgetkey;
	
	/**
	 * Uploaded icon file; no constructor sets it, so it arrives only through setWidgetIcon.
	 */
	private MultipartFile widgetIcon;
	
	/**
	 * The full constructor replaces this empty default with the map's list, or with null when the
	 * map has no definitions.
	 */
	private List<CustomWidgetProperty> widgetProperties = new ArrayList<CustomWidgetProperty>();
	
	/**
	 * Not filled by any constructor; set only through setProps.
	 */
	private String props;
	
	@NoHtmlScriptAllowed
	private String sourceLanguage;
	
	public String getSourceLanguage() {
		return sourceLanguage;
	}

	public void setSourceLanguage(String sourceLanguage) {
		this.sourceLanguage = sourceLanguage;
	}

	public CustomWidgetDTO() {
		
	}
	
	/**
	 * Same as the full constructor with chartSourceCode and cssCode left null.
	 */
	public CustomWidgetDTO(Long id, Map<String, Object> properties, String chartLibrary, String cdnPath, 
			String group, String iconCls, String axis, Integer objVersion, String marketPlaceWidgetkey, String base64Icon, 
			String iconFileName, String sourceLanguage) {
		
		this(id, properties, chartLibrary, cdnPath, group, iconCls, axis, objVersion, null, null, marketPlaceWidgetkey,
			base64Icon, iconFileName, sourceLanguage);
	}
	
	/**
	 * The properties map must be non-null, since it is read without a check.
	 */
	public CustomWidgetDTO(Long id, Map<String, Object> properties, String chartLibrary, String cdnPath, 
			String group, String iconCls, String axis, Integer objVersion, String chartSourceCode, String cssCode,
			String marketPlaceWidgetkey, String base64Icon, String iconFileName, String sourceLanguage) {
		setId(id);
		setChartLibrary(chartLibrary);
		setCdnPath(cdnPath);
		setGroup(group);
		setIconCls(iconCls);
		setBase64Icon(base64Icon);
		setIconFileName(iconFileName);
		setChartSourceCode(chartSourceCode);
		setCssCode(cssCode);
		setObjVersion(objVersion);
		setMarketPlaceWidgetkey(marketPlaceWidgetkey);
		// Splits on commas without trimming, so "x,y" gives [x, y] and "x, y" gives [x, " y"].
		// Trailing empty pieces are dropped by String.split, so "x,y," also gives [x, y]. A null,
		// empty or whitespace-only value leaves axis null.
		if(StringUtils.isNotBlank(axis))
		setAxis(axis.split(","));
		// A missing entry gives null; a non-LocalizedString value throws ClassCastException here.
		this.name = properties.get("name") !=null ? ((LocalizedString) properties.get("name")).getDefaultLocaleString():null;
		this.description = properties.get("description") !=null ? ((LocalizedString) properties.get("description")).getDefaultLocaleString():null;
		// The cast is unchecked, so a wrong element type only fails later when an element is read
		// as a CustomWidgetProperty.
		this.widgetProperties = properties.get("widgetPropertiesDef") !=null ? (List<CustomWidgetProperty>)  properties.get("widgetPropertiesDef"):null;
		setSourceLanguage(sourceLanguage);
	}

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

	public String getChartLibrary() {
		return chartLibrary;
	}

	public void setChartLibrary(String chartLibrary) {
		this.chartLibrary = chartLibrary;
	}

	public String getCdnPath() {
		return cdnPath;
	}

	public void setCdnPath(String cdnPath) {
		this.cdnPath = cdnPath;
	}

	public String getChartSourceCode() {
		return chartSourceCode;
	}

	public void setChartSourceCode(String chartSourceCode) {
		this.chartSourceCode = chartSourceCode;
	}

	public String getCssCode() {
		return cssCode;
	}

	public void setCssCode(String cssCode) {
		this.cssCode = cssCode;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getIconCls() {
		return iconCls;
	}

	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}

	public String[] getAxis() {
		return axis;
	}

	public void setAxis(String[] axis) {
		this.axis = axis;
	}

	public List<CustomWidgetProperty> getWidgetProperties() {
		return widgetProperties;
	}

	public void setWidgetProperties(List<CustomWidgetProperty> widgetProperties) {
		this.widgetProperties = widgetProperties;
	}

	public Integer getObjVersion() {
		return objVersion;
	}

	public void setObjVersion(Integer objVersion) {
		this.objVersion = objVersion;
	}

	public String getMarketPlaceWidgetkey() {
		return marketPlaceWidgetkey;
	}

	public void setMarketPlaceWidgetkey(String marketPlaceWidgetkey) {
		this.marketPlaceWidgetkey = marketPlaceWidgetkey;
	}

	public String getBase64Icon() {
		return base64Icon;
	}

	public void setBase64Icon(String base64Icon) {
		this.base64Icon = base64Icon;
	}

	public String getIconFileName() {
		return iconFileName;
	}

	public void setIconFileName(String iconFileName) {
		this.iconFileName = iconFileName;
	}

	public MultipartFile getWidgetIcon() {
		return widgetIcon;
	}

	public void setWidgetIcon(MultipartFile widgetIcon) {
		this.widgetIcon = widgetIcon;
	}

	public String getProps() {
		return props;
	}

	public void setProps(String props) {
		this.props = props;
	}
}
