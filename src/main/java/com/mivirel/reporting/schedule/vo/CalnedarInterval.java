/*
 * Describes a repeating calendar interval as a count plus a RepeatType unit, with two flags for
 * behaviour around daylight-saving changes; the class only stores these values and reports them
 * through toString.
 */
package com.mivirel.reporting.schedule.vo;

import com.mivirel.reporting.schedule.enums.RepeatType;

import java.io.Serializable;

public class CalnedarInterval implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Primitive int, so an unset count reads as 0 rather than null, and no range check is applied
	 * here.
	 */
	private int repeatValue;	
	private RepeatType repeatType;
	/**
	 * Both flags default to false when never set.
	 */
	private boolean preserveHourOfDayAcrossDaylightSavings;
	private boolean skipDayIfHourDoesNotExist;
	
	
	public int getRepeatValue() {
		return repeatValue;
	}
	public void setRepeatValue(int repeatValue) {
		this.repeatValue = repeatValue;
	}
	public RepeatType getRepeatType() {
		return repeatType;
	}
	public void setRepeatType(RepeatType repeatType) {
		this.repeatType = repeatType;
	}
	public boolean isPreserveHourOfDayAcrossDaylightSavings() {
		return preserveHourOfDayAcrossDaylightSavings;
	}
	public void setPreserveHourOfDayAcrossDaylightSavings(boolean preserveHourOfDayAcrossDaylightSavings) {
		this.preserveHourOfDayAcrossDaylightSavings = preserveHourOfDayAcrossDaylightSavings;
	}
	public boolean isSkipDayIfHourDoesNotExist() {
		return skipDayIfHourDoesNotExist;
	}
	public void setSkipDayIfHourDoesNotExist(boolean skipDayIfHourDoesNotExist) {
		this.skipDayIfHourDoesNotExist = skipDayIfHourDoesNotExist;
	}
	@Override
	public String toString() {
		return "CalnedarInterval [repeatValue=" + repeatValue + ", repeatType=" + repeatType
				+ ", preserveHourOfDayAcrossDaylightSavings=" + preserveHourOfDayAcrossDaylightSavings
				+ ", skipDayIfHourDoesNotExist=" + skipDayIfHourDoesNotExist + "]";
	}
	
	
	
}
