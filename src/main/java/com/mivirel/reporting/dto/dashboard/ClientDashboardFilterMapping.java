/*
 * Links one constraint key to one client selection; refresh parts keep a list of these links.
 */
package com.mivirel.reporting.dto.dashboard;

import com.mivirel.reporting.dto.query.ClientSelection;

import java.io.Serializable;

public class ClientDashboardFilterMapping implements Serializable {
	  private static final long serialVersionUID = 1L;
	  
	  private String constraintKey;
	  private ClientSelection clientSelection;
	  
	public String getConstraintKey() {
		return constraintKey;
	}
	public void setConstraintKey(String constraintKey) {
		this.constraintKey = constraintKey;
	}
	public ClientSelection getClientSelection() {
		return clientSelection;
	}
	public void setClientSelection(ClientSelection clientSelection) {
		this.clientSelection = clientSelection;
	}

}
