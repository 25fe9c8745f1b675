/*
 * Describes one filter control on a dashboard: which kind of input it is, a free-form settings
 * map, and the query model it uses.
 */
package com.mivirel.reporting.dto.dashboard;

import com.mivirel.reporting.dto.query.ClientQueryModel;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.collections4.map.HashedMap;

public class DashboardFilter implements Serializable{
	  private static final long serialVersionUID = 1L;
	  
	  /**
	   * Package-private, so code outside this package can call the getter and setter but cannot
	   * name the enum type itself.
	   */
	  enum FilterComponentType{COMBO,CHECKBOX,RADIO,SLIDER,ADVANCEFILTER}
	  
	  private FilterComponentType type;
	  /**
	   * A commons-collections HashedMap typed as String to Object, so settings keys and values are
	   * not checked.
	   */
	  private Map<String, Object> settings = new HashedMap();
	  private ClientQueryModel clientQueryModel;
	  
	public FilterComponentType getType() {
		return type;
	}
	public void setType(FilterComponentType type) {
		this.type = type;
	}
	public Map<String, Object> getSettings() {
		return settings;
	}
	public void setSettings(Map<String, Object> settings) {
		this.settings = settings;
	}
	public ClientQueryModel getClientQueryModel() {
		return clientQueryModel;
	}
	public void setClientQueryModel(ClientQueryModel clientQueryModel) {
		this.clientQueryModel = clientQueryModel;
	}
	
	  
	  
}
