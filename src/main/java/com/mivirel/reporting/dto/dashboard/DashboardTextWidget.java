package com.mivirel.reporting.dto.dashboard;

/**
 * A widget that shows a piece of (styled) text.
 */
public class DashboardTextWidget extends DashboardWidget {
	private static final long serialVersionUID = 1L;

	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
