/*
 * Extends the base widget with an ordered list of filter components and a settings map for the
 * widget as a whole.
 */
package com.mivirel.reporting.dto.dashboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.HashedMap;

public class DashboardFilterWidget extends DashboardWidget{
	  private static final long serialVersionUID = 1L;
	  
	  enum FilterLayout{HORIZONTAL,VERTICAL, COLUMN, FLOW }
	  
	  
	  /**
	   * Starts empty; the list order is the order of the filter components.
	   */
	  private List<DashboardFilter> components = new ArrayList<DashboardFilter>();
	  /**
	   * Kept apart from each component's own settings map, so a key set here does not appear in a
	   * component's map.
	   */
	  private Map<String, Object> settings = new HashedMap();

	public List<DashboardFilter> getComponents() {
		return components;
	}

	public void setComponents(List<DashboardFilter> components) {
		this.components = components;
	}

	public Map<String, Object> getSettings() {
		return settings;
	}

	public void setSettings(Map<String, Object> settings) {
		this.settings = settings;
	}
	  
	  
}
