/*
 * Pairs a TransClientConstraint with a TransClientParameter, both null until set, through
 * T-prefixed accessors and a text dump. Unlike the neighbouring query classes, it carries no
 * Jackson annotations.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin.query;

public class TransLogicalModelFilter {
	
	private TransClientConstraint clientConstraint; 

	private TransClientParameter parameter;

	public TransClientParameter getTparameter() {
		return parameter;
	}
	
	public TransClientConstraint getTclientConstraint() {
		return clientConstraint;
	}

	public void setTclientConstraint(TransClientConstraint tclientConstraint) {
		this.clientConstraint = tclientConstraint;
	}

	public void setTparameter(TransClientParameter tparameter) {
		this.parameter = tparameter;
	}
	@Override
	public String toString() {
		return "TransLogicalModelFilter [clientConstraint=" + clientConstraint
				+ ", parameter=" + parameter + "]";
	}
}
