/*
 * Carries three nullable Boolean flags named for date, time and string handling, with an empty
 * constructor and one that sets all three.
 */
package com.mivirel.reporting.schedule.vo;

import java.io.Serializable;

public class DeliveryConfig implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Boxed, so each flag can be null as well as true or false, and unboxing a null flag throws
	 * NullPointerException.
	 */
	private Boolean dateFlag;
	private Boolean timeFlag;
	private Boolean stringFlag;
	
	public DeliveryConfig() {
		super();
	}

	public DeliveryConfig(Boolean dateFlag, Boolean timeFlag, Boolean stringFlag) {
		super();
		this.dateFlag = dateFlag;
		this.timeFlag = timeFlag;
		this.stringFlag = stringFlag;
	}

	public Boolean getDateFlag() {
		return dateFlag;
	}

	public void setDateFlag(Boolean dateFlag) {
		this.dateFlag = dateFlag;
	}

	public Boolean getTimeFlag() {
		return timeFlag;
	}

	public void setTimeFlag(Boolean timeFlag) {
		this.timeFlag = timeFlag;
	}

	
	public Boolean getStringFlag() {
		return stringFlag;
	}

	public void setStringFlag(Boolean stringFlag) {
		this.stringFlag = stringFlag;
	}

	

}
