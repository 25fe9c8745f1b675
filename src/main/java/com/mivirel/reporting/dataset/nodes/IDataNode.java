/*
 * Serializable contract that every dataset node meets by reporting its connector type.
 */
package com.mivirel.reporting.dataset.nodes;

import java.io.Serializable;

public interface IDataNode extends Serializable {

	public abstract String getConnectorType();
	

}
