package com.mivirel.reporting.schedule.vo;

/**
 * A time zone id and its display name with offset.
 */
public class TimeZoneDTO {

	private String timeZoneId;
	private String timeZoneName;

	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	public String getTimeZoneName() {
		return timeZoneName;
	}

	public void setTimeZoneName(String timeZoneName) {
		this.timeZoneName = timeZoneName;
	}
}
