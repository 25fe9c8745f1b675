/*
 * Pairs one ordered column, as a TransClientSelection, with an order type string, so a client
 * query's sort order can be exported.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin.query;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Transfer form of a ClientOrder: the ordered selection and the order type.
 */
public class TransClientOrder {

	private TransClientSelection clientSelection;

	private String type;

	public TransClientSelection getTclientSelection() {
		return clientSelection;
	}

	@JsonIgnore
	public void setTclientSelection(TransClientSelection tclientSelection) {
		this.clientSelection = tclientSelection;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "TransClientOrder [clientSelection=" + clientSelection + ", type=" + type + "]";
	}
}
