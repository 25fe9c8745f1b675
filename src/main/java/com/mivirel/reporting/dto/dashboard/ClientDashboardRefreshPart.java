/*
 * Names one widget by key and lists the constraint key to selection links that apply to it.
 */
package com.mivirel.reporting.dto.dashboard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClientDashboardRefreshPart implements Serializable{
	  private static final long serialVersionUID = 1L;
	  
	  private String widgetKey;
	  /**
	   * Starts as an empty list; the getter returns this same list, so callers can add to it in
	   * place.
	   */
	  private List<ClientDashboardFilterMapping> filterMapping = new ArrayList<ClientDashboardFilterMapping>();
	  
	public String getWidgetKey() {
		return widgetKey;
	}
	public void setWidgetKey(String widgetKey) {
		this.widgetKey = widgetKey;
	}
	public List<ClientDashboardFilterMapping> getFilterMapping() {
		return filterMapping;
	}
	public void setFilterMapping(List<ClientDashboardFilterMapping> filterMapping) {
		this.filterMapping = filterMapping;
	}
	
	  
	  
}
