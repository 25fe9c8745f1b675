/*
 * Groups PublishModel parts into one dashboard with a column count and a page mode that defaults
 * to multi-page. PublisherService wraps a lone table or image in one of these, set to single page
 * with 12 columns.
 */
package com.mivirel.reporting.publisher.model;

import java.util.ArrayList;
import java.util.List;

public class DashboardModel extends PublishModel {

	private static final long serialVersionUID = 1L;

	public enum GenerationType {
		SINGLE_PAGE, MULTI_PAGE
	}

	private int columnCount;
	private GenerationType pageType;

	public DashboardModel() {
		setPageType(GenerationType.MULTI_PAGE);
	}

	public GenerationType getPageType() {
		return pageType;
	}

	public void setPageType(GenerationType pageType) {
		this.pageType = pageType;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	/**
	 * Starts as an empty mutable list, so callers can add parts through getParts without calling
	 * setParts.
	 */
	List<PublishModel> parts = new ArrayList<>();

	public List<PublishModel> getParts() {
		return parts;
	}

	public void setParts(List<PublishModel> parts) {
		this.parts = parts;
	}

}
