package com.mivirel.reporting.metadata.query.impl;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.metadata.query.model.Selection;

/**
 * A selection that is either a logical column or a formula over the model's columns (for example
 * "SUM([orders.amount]) / COUNT([orders.id])"), optionally under a table alias name.
 */
public class AliasedSelection extends Selection {
	private static final long serialVersionUID = 1L;

	private String alias;
	private String formula;

	public AliasedSelection(String formula) {
		super(null, null, null);
		this.formula = formula;
	}

	public AliasedSelection(Category category, LogicalColumn logicalColumn, AggregationType aggregationType,
			String alias) {
		super(category, logicalColumn, aggregationType);
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public String getFormula() {
		return formula;
	}

	public boolean hasFormula() {
		return formula != null;
	}
}
