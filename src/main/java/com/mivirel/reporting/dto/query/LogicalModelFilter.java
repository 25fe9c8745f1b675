/*
 * Serializable pairing of one ClientConstraint with one ClientParameter. Both stay null until set,
 * and the accessors only store and return them, with no check that the two match.
 */
package com.mivirel.reporting.dto.query;

import java.io.Serializable;

public class LogicalModelFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private ClientConstraint condition;
	private ClientParameter parameter;
	
	public ClientConstraint getCondition() {
		return condition;
	}
	public void setCondition(ClientConstraint condition) {
		this.condition = condition;
	}
	public ClientParameter getParameter() {
		return parameter;
	}
	public void setParameter(ClientParameter parameter) {
		this.parameter = parameter;
	}

	
	
}
