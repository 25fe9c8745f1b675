package com.mivirel.reporting.metadata.query.model;

import java.io.Serializable;

/**
 * The <code>Order</code> class encapsulates ordering information for a query.
 * The selection is the key to what selection you want to order and
 * the <code>type</code> is the direction modifier.
 * <ul><code>ASC</code> for ascending</ul>
 * <ul><code>DESC</code> for descending</ul>
 *
 */
public class Order implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Type {
		ASC, DESC
	}

	/**
	 * Where nulls go in the sort: FIRST and LAST place them explicitly, and DEFAULT names neither.
	 */
	public enum OrderNulls {
		FIRST, LAST,
		DEFAULT
	}

	private Selection selection;
	private Type type;
	private OrderNulls nullsOrder;

	/**
	 * No argument is checked, so any of the three may be null.
	 */
	public Order(Selection selection, Type type, OrderNulls nullsOrder) {
		this.selection = selection;
		this.type = type;
		this.nullsOrder = nullsOrder;
	}

	public Selection getSelection() {
		return selection;
	}

	public Type getType() {
		return type;
	}

	/**
	 * @return the nullsOrder
	 */
	public OrderNulls getNullsOrder() {
		return nullsOrder;
	}

}
