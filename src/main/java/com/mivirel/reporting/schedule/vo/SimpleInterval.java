/*
 * Serializable pair of a repeat count and a repeat interval in seconds, both plain ints that
 * default to 0, with a toString that prints both values.
 */
package com.mivirel.reporting.schedule.vo;

import java.io.Serializable;

public class SimpleInterval implements Serializable {
	private static final long serialVersionUID = 1L;
	private int repeatCount;
	/**
	 * Stored as int seconds; multiplying by 1000 in int arithmetic overflows above 2,147,483
	 * seconds, about 24.8 days.
	 */
	private int repeatIntervalInSeconds;
	
	public int getRepeatCount() {
		return repeatCount;
	}
	
	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}
	
	public int getRepeatIntervalInSeconds() {
		return repeatIntervalInSeconds;
	}
	
	public void setRepeatIntervalInSeconds(int repeatIntervalInSeconds) {
		this.repeatIntervalInSeconds = repeatIntervalInSeconds;
	}

	@Override
	public String toString() {
		return "SimpleInterval [repeatCount=" + repeatCount + ", repeatIntervalInSeconds=" + repeatIntervalInSeconds
				+ "]";
	}
}
