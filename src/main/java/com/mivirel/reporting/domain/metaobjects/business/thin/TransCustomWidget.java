package com.mivirel.reporting.domain.metaobjects.business.thin;

/**
 * Transfer object for a custom chart widget. It holds library, source, styling and icon data, all
 * as plain strings.
 */
public class TransCustomWidget extends TransMetaObject{

	private static final long serialVersionUID = 1L;
	private String chartLibrary;
	private String cdnPath;
	private String chartSourceCode;
	private String cssCode;
	/**
	 * Defaults to "custom". It becomes null only if setGroup(null) is called.
	 */
	private String group = "custom";
	
	private String iconCls;
	/**
	 * The icon may arrive as Base64 text, with iconFileName kept alongside. Nothing here checks
	 * that the text decodes.
	 */
	private String base64Icon;
	private String iconFileName;
	private String axis;
	
	private String marketPlaceWidgetkey;
	

	/**
	 * @return the chartLibrary
	 */
	public String getChartLibrary() {
		return chartLibrary;
	}

	/**
	 * @param chartLibrary the chartLibrary to set
	 */
	public void setChartLibrary(String chartLibrary) {
		this.chartLibrary = chartLibrary;
	}

	/**
	 * @return the cdnPath
	 */
	public String getCdnPath() {
		return cdnPath;
	}

	/**
	 * @param cdnPath the cdnPath to set
	 */
	public void setCdnPath(String cdnPath) {
		this.cdnPath = cdnPath;
	}

	/**
	 * @return the chartSourceCode
	 */
	public String getChartSourceCode() {
		return chartSourceCode;
	}

	/**
	 * @param chartSourceCode the chartSourceCode to set
	 */
	public void setChartSourceCode(String chartSourceCode) {
		this.chartSourceCode = chartSourceCode;
	}

	/**
	 * @return the cssCode
	 */
	public String getCssCode() {
		return cssCode;
	}

	/**
	 * @param cssCode the cssCode to set
	 */
	public void setCssCode(String cssCode) {
		this.cssCode = cssCode;
	}

	/**
	 * @return the group
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * @param group the group to set
	 */
	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * @return the iconCls
	 */
	public String getIconCls() {
		return iconCls;
	}

	/**
	 * @param iconCls the iconCls to set
	 */
	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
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

	public String getAxis() {
		return axis;
	}

	public void setAxis(String axis) {
		this.axis = axis;
	}

	public String getMarketPlaceWidgetkey() {
		return marketPlaceWidgetkey;
	}

	public void setMarketPlaceWidgetkey(String marketPlaceWidgetkey) {
		this.marketPlaceWidgetkey = marketPlaceWidgetkey;
	}

	@Override
	public String toString() {
		// Prints the full source, CSS and Base64 icon, so the result can be long. Unlike most
		// sibling classes, it leaves out super.toString().
		return "TransCustomWidget [chartLibrary=" + chartLibrary + ", cdnPath=" + cdnPath + ", chartSourceCode="
				+ chartSourceCode + ", cssCode=" + cssCode + ", group=" + group + ", iconCls=" + iconCls + ", base64Icon="
				+ base64Icon + ", iconFileName=" + iconFileName + ", axis=" + axis + ", marketPlaceWidgetkey="
				+ marketPlaceWidgetkey + "]";
	}

	

	
	
	
}
