package com.mivirel.reporting.web.util;

import com.mivirel.license.LicenseObject;

import java.io.Serializable;

public class LicenseDataHolder implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private final int code;
	
	private final boolean expired;
	
	private final String error;
	
	private final LicenseObject licenseObject;
	
	public LicenseDataHolder(int code, boolean expired, String error, LicenseObject licenseObject) {
		this.code = code;
		this.expired = expired;
		this.error = error;
		this.licenseObject = licenseObject;
	}

	/**
	 * Get result code while licence validation
	 * @return result code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Get licence validation status
	 * @return true if licence is expired else false
	 */
	public boolean isExpired() {
		return expired;
	}

	/**
	 * Get validation error message if any
	 * @return validation error message
	 */
	public String getError() {
		return error;
	}

	/**
	 * @return the licenseObject
	 */
	public LicenseObject getLicenseObject() {
		return licenseObject;
	}
}
