/*
 * Base type for dashboard widgets, holding only the widget type string.
 */
package com.mivirel.reporting.dto.dashboard;

import java.io.Serializable;

public class DashboardWidget implements Serializable{
	  private static final long serialVersionUID = 1L;
	  private String widgetXtype;

	public String getWidgetXtype() {
		return widgetXtype;
	}

	public void setWidgetXtype(String widgetXtype) {
		this.widgetXtype = widgetXtype;
	}
	  
	  	
}
