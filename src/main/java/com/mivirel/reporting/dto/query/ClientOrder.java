/*
 * Serializable pairing of a ClientSelection with a free-form type string, which can be built empty
 * and filled by setters or set in one step through the two-argument constructor.
 */
package com.mivirel.reporting.dto.query;

import java.io.Serializable;

public class ClientOrder implements Serializable {
	private static final long serialVersionUID = 1L;
	private ClientSelection selection;
	private String type;

	
	public ClientOrder() {
		
	}
	
	public ClientOrder(ClientSelection selection, String type) {
		super();
		this.selection = selection;
		this.type = type;
	}

	/**
	 * The accessors are named for clientSelection rather than the field, so frameworks that read
	 * bean accessors see a property called clientSelection.
	 */
	public ClientSelection getClientSelection() {
		return selection;
	}

	public String getType() {
		return type;
	}

	public void setClientSelection(ClientSelection selection) {
		this.selection = selection;
	}

	public void setType(String type) {
		this.type = type;
	}
	
}
