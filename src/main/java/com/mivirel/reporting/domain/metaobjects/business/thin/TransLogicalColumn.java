/*
 * Adds an optional list-of-values query model to a logical column.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransClientQueryModel;

public class TransLogicalColumn extends TransMetaObject {

	/**
	 * Null unless set, and a column without a list-of-values query keeps it null.
	 */
	private TransClientQueryModel lovQueryModel;

	public TransClientQueryModel getLovQueryModel() {
		return lovQueryModel;
	}

	public void setLovQueryModel(TransClientQueryModel lovQueryModel) {
		this.lovQueryModel = lovQueryModel;
	}

	@Override
	public String toString() {
		return "TransLogicalColumn [lovQueryModel=" + lovQueryModel + ", toString()=" + super.toString() + "]";
	}
	
	

}
