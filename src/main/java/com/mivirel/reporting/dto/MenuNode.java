/*
 * Carries the settings of one menu entry as a Jackson-bindable bean layered on the inherited Node
 * state. It holds a display name and description, a component type, a frame URL, render and
 * disable expressions, an item type, a menu key, a label translation key and a permission type.
 * Every field is a plain property with a getter and setter and no checks, so values arrive exactly
 * as JSON or callers supply them.
 */
package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Lets Jackson skip JSON fields that have no matching property here or in Node, rather than
 * failing the whole read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MenuNode extends Node {
  private static final long serialVersionUID = 1L;
  
  private String name;
  private String description;
  private String xtype;
  private String iframeURL;
  /**
   * Kept as raw expression text; nothing in this class evaluates it, so its meaning rests entirely
   * with the code that reads it.
   */
  private String renderedExpression;
  private String disabledExpression;
  private String itemType;
  private String menuKey;
  private String labelTranslationKey;
  private String permissionType;
  /**
   * Starts false, so JSON without a disabled field yields an enabled entry; this flag is separate
   * from disabledExpression and is never derived from it here.
   */
  private boolean disabled = false;
  
  public String getMenuKey() {
		return menuKey;
	}

	public void setMenuKey(String menuKey) {
		this.menuKey = menuKey;
	}
  
	public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getXtype() {
    return xtype;
  }

  public void setXtype(String xtype) {
    this.xtype = xtype;
  }

  public String getIframeURL() {
    return iframeURL;
  }

  public void setIframeURL(String iframeURL) {
    this.iframeURL = iframeURL;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getRenderedExpression() {
    return renderedExpression;
  }

  public void setRenderedExpression(String renderedExpression) {
    this.renderedExpression = renderedExpression;
  }

  public String getDisabledExpression() {
    return disabledExpression;
  }

  public void setDisabledExpression(String disabledExpression) {
    this.disabledExpression = disabledExpression;
  }

  public String getItemType() {
    return itemType;
  }

  public void setItemType(String itemType) {
    this.itemType = itemType;
  }

  public String getLabelTranslationKey() {
    return labelTranslationKey;
  }

  public void setLabelTranslationKey(String labelTranslationKey) {
    this.labelTranslationKey = labelTranslationKey;
  }

  public String getPermissionType() {
    return permissionType;
  }

  public void setPermissionType(String permissionType) {
    this.permissionType = permissionType;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

}
