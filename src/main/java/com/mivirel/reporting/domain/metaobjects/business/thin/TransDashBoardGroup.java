/*
 * Groups dashboard parts under one position value: parts sit in a list that starts out empty, and
 * groupOrder is a plain int that reads 0 until it is set.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

import java.util.ArrayList;
import java.util.List;

public class TransDashBoardGroup extends TransMetaObject {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Holds its parts in the order they were added; nothing here sorts them by their
	 * dashboardPartOrder.
	 */
	private List<TransDashBoardPart> parts = new ArrayList<TransDashBoardPart>();
	private int groupOrder;

	public List<TransDashBoardPart> getParts() {
		return parts;
	}

	public void setParts(List<TransDashBoardPart> parts) {
		this.parts = parts;
	}

	public int getGroupOrder() {
		return groupOrder;
	}

	@Override
	public String toString() {
		return "TransDashBoardGroup [parts=" + parts + ", groupOrder=" + groupOrder + ", toString()="
				+ super.toString() + "]";
	}

	/**
	 * Stores the value as given; no range is checked, so negative or duplicate orders are
	 * accepted.
	 */
	public void setGroupOrder(int groupOrder) {
		this.groupOrder = groupOrder;
	}
	

	
	
	
	
}
